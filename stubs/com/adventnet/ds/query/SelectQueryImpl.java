/* Stand-in for the persistence framework's select query, which no registry serves. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
	private final Table table;
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Criteria criteria;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public List<String> getTableNames() {
		List<String> tableNames = new ArrayList<>();
		tableNames.add(table.getTableName());
		for (Join join : joins) {
			tableNames.add(join.getReferencedTable());
		}
		return tableNames;
	}

	public List<Column> getSelectColumns() {
		return selectColumns;
	}

	public String toSqlFrom(List<Object> params) {
		StringBuilder sql = new StringBuilder(" FROM ").append(table.getTableName());
		for (Join join : joins) {
			sql.append(join.toSql());
		}
		if (criteria != null) {
			sql.append(" WHERE ").append(criteria.toSql(params));
		}
		for (int i = 0; i < sortColumns.size(); i++) {
			sql.append(i == 0 ? " ORDER BY " : ", ").append(sortColumns.get(i).toSql());
		}
		return sql.toString();
	}
}
