package com.alibaba.ververica.connectors.hologres;

import com.alibaba.ververica.connectors.hologres.binlog.source.AbstractHologresBinlogSource;
import com.alibaba.ververica.connectors.hologres.config.HologresConfigs;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;
import com.alibaba.ververica.connectors.hologres.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.data.RowData;
import org.apache.flink.util.CloseableIterator;

/** Reaches the Hologres server stand-in that stubs/hologres-server.sh starts. */
public class HologresTestUtils {
    /**
     * Read once, when the class loads. If any of the four variables is unset, the
     * IllegalStateException from env surfaces as an ExceptionInInitializerError, and no test can
     * use the class.
     */
    public static final String ENDPOINT = env("HOLO_ENDPOINT");
    public static final String DATABASE = env("HOLO_DATABASE");
    public static final String USERNAME = env("HOLO_USERNAME");
    public static final String PASSWORD = env("HOLO_PASSWORD");

    /**
     * Never returns null. An unset variable fails at once rather than reaching the driver as null.
     */
    private static String env(String name) {
        String value = System.getenv(name);
        if (value == null) {
            throw new IllegalStateException(
                    name + " is not set: run the tests through stubs/hologres-server.sh");
        }
        return value;
    }

    /** The connection options of a table, as a table's WITH clause gives them. */
    public static Configuration tableConfig(String table) {
        Configuration config = new Configuration();
        config.set(HologresConfigs.ENDPOINT, ENDPOINT);
        config.set(HologresConfigs.DATABASE, DATABASE);
        config.set(HologresConfigs.USERNAME, USERNAME);
        config.set(HologresConfigs.PASSWORD, PASSWORD);
        config.set(HologresConfigs.TABLE, table);
        return config;
    }

    /** The same options in a CREATE TABLE's WITH clause. */
    public static String with(String table) {
        return String.format(
                "'connector' = 'hologres', 'endpoint' = '%s', 'dbname' = '%s', 'username' = '%s', 'password' = '%s', 'tablename' = '%s'",
                ENDPOINT, DATABASE, USERNAME, PASSWORD, table);
    }

    public static JDBCOptions jdbcOptions(String table) {
        return JDBCUtils.getJDBCOptions(tableConfig(table));
    }

    /**
     * Creates the table (id int PRIMARY KEY, name text) with its binlog on, in the given number of
     * shards.
     */
    public static void createBinlogTable(String table, int shards) throws SQLException {
        // Dropping first lets a test rerun on a table left behind by an earlier or failed run.
        execute("DROP TABLE IF EXISTS " + table);
        execute("CREATE TABLE " + table + " (id int PRIMARY KEY, name text)");
        // The property value is bound as a string, as the literal 'replica' is on the next line.
        // Both properties are set after CREATE and before any row is written.
        execute("CALL set_table_property(?, 'shard_count', ?)", table, String.valueOf(shards));
        execute("CALL set_table_property(?, 'binlog.level', 'replica')", table);
    }

    /** Runs the source in a local Flink job; the iterator gives its rows. */
    public static CloseableIterator<RowData> run(AbstractHologresBinlogSource source)
            throws Exception {
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // One subtask reads everything, so next() sees the entries in the order the job emits
        // them.
        env.setParallelism(1);
        return env.fromSource(source, WatermarkStrategy.noWatermarks(), "binlog")
                .executeAndCollect();
    }

    /** Inserts, updates and deletes the row with id 2. */
    public static void change(String table) throws SQLException {
        // Three statements give four binlog entries, the ones the tests expect: +I(2,b), -U(2,b),
        // +U(2,c), -D(2,c).
        execute("INSERT INTO " + table + " VALUES (2, 'b')");
        execute("UPDATE " + table + " SET name = 'c' WHERE id = 2");
        execute("DELETE FROM " + table + " WHERE id = 2");
    }

    /** The next n rows of a running job: a RowData as its kind and fields, +I(1,a), a Row as is. */
    public static List<String> next(Iterator<?> rows, int n) {
        List<String> result = new ArrayList<>();
        // Blocks in rows.next() until n rows have come. Only the tests' timeouts bound the wait.
        while (result.size() < n) {
            Object next = rows.next();
            if (next instanceof RowData) {
                RowData row = (RowData) next;
                // Reads field 0 as int and field 1 as string, so it fits only the (id int, name
                // text) layout. A null name prints as "null".
                next =
                        String.format(
                                "%s(%d,%s)",
                                row.getRowKind().shortString(), row.getInt(0), row.getString(1));
            }
            // A Row prints in its own form, e.g. "+I[1, a]".
            result.add(next.toString());
        }
        return result;
    }

    /** Sets the version that the server stand-in reports. */
    public static void serverVersion(String version) throws SQLException {
        execute("UPDATE hologres.hg_stand_in_version SET version = ?", version);
    }

    /** Runs a statement with the given parameters. */
    public static void execute(String sql, Object... params) throws SQLException {
        // Each statement opens and closes its own connection. The table "t" only supplies
        // connection options; the SQL may name any table.
        try (Connection connection = JDBCUtils.createConnection(jdbcOptions("t"));
                PreparedStatement ps = connection.prepareStatement(sql)) {
            // JDBC parameter indexes start at 1.
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    /** The rows of a query, each as its columns joined by commas. */
    public static List<String> query(String sql) throws SQLException {
        try (Connection connection = JDBCUtils.createConnection(jdbcOptions("t"))) {
            return rows(connection.createStatement().executeQuery(sql));
        }
    }

    /**
     * A row (3, '20260102', 7) becomes "3,20260102,7". A SQL NULL becomes "null", and no quoting
     * is done, so a value holding a comma can't be told apart from two columns.
     */
    private static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row.append(i > 1 ? "," : "").append(rs.getString(i));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    public static void print(ResultSet rs) throws SQLException {
        rows(rs).forEach(System.out::println);
    }
}
