/*
 * Stand-in for the persistence framework's join, which no registry serves. Type 1 is a left join,
 * type 2 an inner join.
 */
package com.adventnet.ds.query;

public class Join {
	private final String baseTable;
	private final String referencedTable;
	private final String[] baseColumns;
	private final String[] referencedColumns;
	private final int type;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int type) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.type = type;
	}

	public String getReferencedTable() {
		return referencedTable;
	}

	String toSql() {
		StringBuilder sql = new StringBuilder(type == 1 ? " LEFT JOIN " : " INNER JOIN ").append(referencedTable).append(" ON ");
		for (int i = 0; i < baseColumns.length; i++) {
			sql.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(baseColumns[i])
					.append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
		}
		return sql.toString();
	}
}
