/* Stand-in for the persistence framework's select query, which no registry serves. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
	void addSelectColumn(Column column);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	void addSortColumn(SortColumn sortColumn);

	/** The tables of the query: the base table, then each joined table in the order joined. */
	List<String> getTableNames();

	List<Column> getSelectColumns();

	/**
	 * The SQL from FROM onwards; the persistence stand-in puts the column list before it. The
	 * criteria's values are added to params in the order of their placeholders.
	 */
	String toSqlFrom(List<Object> params);
}
