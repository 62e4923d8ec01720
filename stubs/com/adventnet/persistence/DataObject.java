/*
 * Stand-in for the persistence framework's DataObject, which no registry serves: the rows of a
 * read, by table, and the rows added or changed since, which Persistence.update writes.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataObject {
	private final Map<String, List<Row>> rowsByTable = new LinkedHashMap<>();
	final Set<Row> addedRows = new LinkedHashSet<>();
	final Set<Row> updatedRows = new LinkedHashSet<>();

	public boolean isEmpty() {
		return rowsByTable.isEmpty();
	}

	public Iterator<Row> getRows(String tableName) throws DataAccessException {
		return new ArrayList<>(rowsByTable.getOrDefault(tableName, List.of())).iterator();
	}

	public Row getFirstRow(String tableName) throws DataAccessException {
		List<Row> rows = rowsByTable.getOrDefault(tableName, List.of());
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
		for (Row row : rowsByTable.getOrDefault(tableName, List.of())) {
			if (criteria.matches(row)) {
				return row;
			}
		}
		return null;
	}

	/** Holds a row read from the database; the read does not mark it as added. */
	void holdRow(Row row) {
		rowsByTable.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
	}

	public void addRow(Row row) throws DataAccessException {
		holdRow(row);
		addedRows.add(row);
	}

	public void updateRow(Row row) throws DataAccessException {
		if (!addedRows.contains(row)) {
			updatedRows.add(row);
		}
	}
}
