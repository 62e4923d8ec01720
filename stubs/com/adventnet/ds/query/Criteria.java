/*
 * Stand-in for the persistence framework's criteria, which no registry serves. Comparators: 0
 * equal, 1 not equal, 8 in (the value is an array). It renders as SQL with its values as JDBC
 * parameters, and matches rows held in memory.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Criteria {
	private final Column column;
	private final Object value;
	private final int comparator;
	private final Criteria left;
	private final Criteria right;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, null, null);
	}

	private Criteria(Column column, Object value, int comparator, Criteria left, Criteria right) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.left = left;
		this.right = right;
	}

	public Criteria and(Criteria other) {
		return new Criteria(null, null, -1, this, other);
	}

	public String toSql(List<Object> params) {
		if (left != null) {
			return "(" + left.toSql(params) + " AND " + right.toSql(params) + ")";
		}
		switch (comparator) {
		case 0:
			params.add(value);
			return column + " = ?";
		case 1:
			params.add(value);
			return column + " <> ?";
		case 8:
			Object[] values = (Object[]) value;
			params.addAll(Arrays.asList(values));
			return column + " IN (" + String.join(", ", Arrays.stream(values).map(v -> "?").toArray(String[]::new)) + ")";
		default:
			throw new IllegalArgumentException("Unsupported comparator " + comparator);
		}
	}

	/** Whether a row held in memory meets these criteria. */
	public boolean matches(Row row) {
		if (left != null) {
			return left.matches(row) && right.matches(row);
		}
		Object rowValue = row.get(column.getColumnName());
		switch (comparator) {
		case 0:
			return Objects.equals(rowValue, value);
		case 1:
			return !Objects.equals(rowValue, value);
		case 8:
			return Arrays.asList((Object[]) value).contains(rowValue);
		default:
			throw new IllegalArgumentException("Unsupported comparator " + comparator);
		}
	}

	@Override
	public String toString() {
		List<Object> params = new ArrayList<>();
		return toSql(params) + " " + params;
	}
}
