/*
 * Stand-in for the persistence framework's column reference, which no registry serves. A column
 * name of "*" stands for every column of its table, or of every table of the query when the table
 * is null.
 */
package com.adventnet.ds.query;

public class Column {
	private final String tableName;
	private final String columnName;

	public Column(String tableName, String columnName) {
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableName, String columnName) {
		return new Column(tableName, columnName);
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	@Override
	public String toString() {
		return tableName + "." + columnName;
	}
}
