/*
 * Stand-in for the persistence framework's Persistence, which no registry serves. It runs real SQL
 * over JDBC on the database whose URL the system property "persistence.jdbc.url" names.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Persistence {
	public static final String URL_PROPERTY = "persistence.jdbc.url";

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(System.getProperty(URL_PROPERTY));
	}

	/**
	 * Runs the query and splits each result line into Rows of their own tables: a table's row is
	 * held once however often the join repeats it, and an all-null side of a left join gives none.
	 */
	public DataObject get(SelectQuery query) throws DataAccessException {
		try (Connection connection = connect()) {
			List<String> tables = query.getTableNames();
			// Each selected column as {table, column}, in the order of the SELECT list.
			List<String[]> selected = new ArrayList<>();
			for (Column column : query.getSelectColumns()) {
				for (String table : tables) {
					if (column.getTableName() == null || column.getTableName().equals(table)) {
						for (String name : columnNames(connection, table)) {
							if ("*".equals(column.getColumnName()) || name.equals(column.getColumnName())) {
								selected.add(new String[] { table, name });
							}
						}
					}
				}
			}
			StringBuilder sql = new StringBuilder("SELECT ");
			for (int i = 0; i < selected.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(selected.get(i)[0]).append('.').append(selected.get(i)[1]);
			}
			List<Object> params = new ArrayList<>();
			sql.append(query.toSqlFrom(params));
			Map<String, List<String>> primaryKeys = new HashMap<>();
			for (String table : tables) {
				primaryKeys.put(table, primaryKey(connection, table));
			}
			DataObject dataObject = new DataObject();
			Set<List<Object>> seen = new HashSet<>();
			try (PreparedStatement statement = prepare(connection, sql.toString(), params); ResultSet result = statement.executeQuery()) {
				while (result.next()) {
					for (String table : tables) {
						Row row = new Row(table);
						boolean allNull = true;
						for (int i = 0; i < selected.size(); i++) {
							if (selected.get(i)[0].equals(table)) {
								Object value = result.getObject(i + 1);
								row.set(selected.get(i)[1], value);
								allNull &= value == null;
							}
						}
						List<Object> key = new ArrayList<>(List.of(table));
						for (String pk : primaryKeys.get(table)) {
							key.add(row.get(pk));
						}
						if (key.size() == 1) {
							key.addAll(row.getValues().values());
						}
						if (!allNull && seen.add(key)) {
							dataObject.holdRow(row);
						}
					}
				}
			}
			return dataObject;
		} catch (SQLException e) {
			throw new DataAccessException("Query failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Inserts the rows added to the DataObject and updates its changed rows by their table's
	 * primary key, then takes both off its lists, so a second update writes neither again.
	 */
	public void update(DataObject dataObject) throws DataAccessException {
		try (Connection connection = connect()) {
			for (Row row : dataObject.addedRows) {
				List<String> columns = new ArrayList<>(row.getValues().keySet());
				String sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", columns) + ") VALUES ("
						+ String.join(", ", columns.stream().map(c -> "?").toArray(String[]::new)) + ")";
				List<String> pk = primaryKey(connection, row.getTableName());
				try (PreparedStatement statement = connection.prepareStatement(sql, pk.toArray(new String[0]))) {
					bind(statement, new ArrayList<>(row.getValues().values()));
					statement.executeUpdate();
					try (ResultSet keys = statement.getGeneratedKeys()) {
						for (int i = 0; keys.next() && i < pk.size(); i++) {
							row.set(pk.get(i), keys.getObject(i + 1));
						}
					}
				}
			}
			for (Row row : dataObject.updatedRows) {
				List<String> pk = primaryKey(connection, row.getTableName());
				List<String> assignments = new ArrayList<>();
				List<Object> params = new ArrayList<>();
				for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
					if (!pk.contains(value.getKey())) {
						assignments.add(value.getKey() + " = ?");
						params.add(value.getValue());
					}
				}
				List<String> keyConditions = new ArrayList<>();
				for (String column : pk) {
					keyConditions.add(column + " = ?");
					params.add(row.get(column));
				}
				String sql = "UPDATE " + row.getTableName() + " SET " + String.join(", ", assignments) + " WHERE " + String.join(" AND ", keyConditions);
				try (PreparedStatement statement = prepare(connection, sql, params)) {
					statement.executeUpdate();
				}
			}
			dataObject.addedRows.clear();
			dataObject.updatedRows.clear();
		} catch (SQLException e) {
			throw new DataAccessException("Update failed: " + e.getMessage(), e);
		}
	}

	private static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		bind(statement, params);
		return statement;
	}

	private static void bind(PreparedStatement statement, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			statement.setObject(i + 1, params.get(i));
		}
	}

	private static List<String> columnNames(Connection connection, String table) throws SQLException {
		try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
			ResultSetMetaData metaData = result.getMetaData();
			List<String> names = new ArrayList<>();
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				names.add(metaData.getColumnName(i));
			}
			return names;
		}
	}

	private static List<String> primaryKey(Connection connection, String table) throws SQLException {
		List<String> pk = new ArrayList<>();
		try (ResultSet result = connection.getMetaData().getPrimaryKeys(null, null, table.toUpperCase(Locale.ROOT))) {
			while (result.next()) {
				pk.add(result.getString("COLUMN_NAME"));
			}
		}
		return pk;
	}
}
