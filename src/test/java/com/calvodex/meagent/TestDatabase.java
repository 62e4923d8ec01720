package com.calvodex.meagent;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** A new in-memory H2 database per test, made from the shipped schema, that the persistence stand-in uses. */
public final class TestDatabase {
    private static final AtomicInteger COUNT = new AtomicInteger();

    public static void create(String... statements) throws Exception {
        String url = "jdbc:h2:mem:meagent" + COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
        System.setProperty("persistence.jdbc.url", url);
        execute("RUNSCRIPT FROM 'classpath:/meagent-schema.sql'");
        execute(statements);
    }

    public static void execute(String... statements) throws Exception {
        for (String sql : statements) {
            update(sql);
        }
    }

    /** Runs one statement with its values as JDBC parameters. */
    public static void update(String sql, Object... params) throws Exception {
        try (Connection connection = DriverManager.getConnection(System.getProperty("persistence.jdbc.url")); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.execute();
        }
    }

    /** Each line of the result as a list of its values. */
    public static List<List<Object>> query(String sql) throws Exception {
        List<List<Object>> lines = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(System.getProperty("persistence.jdbc.url"));
                Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            while (result.next()) {
                List<Object> line = new ArrayList<>();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    line.add(result.getObject(i));
                }
                lines.add(line);
            }
        }
        return lines;
    }

    /** The column's value of each row of the table that the DataObject holds, in its order. */
    public static List<Object> values(DataObject dataObject, String table, String column) throws Exception {
        List<Object> values = new ArrayList<>();
        for (Iterator<Row> rows = dataObject.getRows(table); rows.hasNext();) {
            values.add(rows.next().get(column));
        }
        return values;
    }
}
