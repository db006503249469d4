/*
 * Drives the 'hologres' table source through Flink SQL against a live server. Each test starts
 * from a two-shard binlogged table src_t holding row (1, 'a'), declares a Flink table s over it
 * with extra WITH options, and compares the rows a SELECT streams back. Rows are read through
 * HologresTestUtils.next, which blocks until enough arrive, so each test has a timeout. After each
 * test the reported server version is set back, since two tests lower it.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.ExplainDetail;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;
import org.apache.flink.util.ExceptionUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.change;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.createBinlogTable;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.execute;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.next;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.serverVersion;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The binlog source of the 'hologres' table factory, in Flink SQL on the server stand-in. */
public class HologresBinlogSourceTest {
    private StreamTableEnvironment tEnv;

    /** Created in the test's own thread, where the planner keeps its thread-local state. */
    private StreamTableEnvironment tEnv() {
        // Created lazily on first use and then reused within one test; JUnit builds a new instance
        // per test, so each test gets its own environment.
        if (tEnv == null) {
            StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
            env.setParallelism(1);
            tEnv = StreamTableEnvironment.create(env);
        }
        return tEnv;
    }

    @Before
    public void setUp() throws Exception {
        createBinlogTable("src_t", 2);
        // This row exists before any source starts, so it appears in snapshot and earliest-offset
        // reads and lies before the start time of testSourceOptions.
        execute("INSERT INTO src_t VALUES (1, 'a')");
    }

    @After
    public void resetVersion() throws Exception {
        // Undoes the serverVersion calls of testBhclientAndHolohub and
        // testLegacyTimestampConversionRequired.
        serverVersion("2.1.27");
    }

    private void createSource(String options) {
        // The options string is appended right after the connection options, so it must start with
        // a comma or be empty.
        tEnv().executeSql(
                        "CREATE TABLE s (id INT, name STRING, PRIMARY KEY (id) NOT ENFORCED) WITH ("
                                + with("src_t")
                                + options
                                + ")");
    }

    private void assertReadsSnapshotAndChanges() throws Exception {
        try (CloseableIterator<Row> rows = tEnv().executeSql("SELECT * FROM s").collect()) {
            // The snapshot row comes first, and the changes are made only after it has been read,
            // so they arrive as binlog entries.
            assertEquals(Arrays.asList("+I[1, a]"), next(rows, 1));
            change("src_t");
            assertEquals(
                    Arrays.asList("+I[2, b]", "-U[2, b]", "+U[2, c]", "-D[2, c]"), next(rows, 4));
        }
    }

    @Test(timeout = 120000)
    public void testSnapshotThenChanges() throws Exception {
        createSource("");
        assertReadsSnapshotAndChanges();
    }

    @Test(timeout = 120000)
    public void testSourceOptions() throws Exception {
        createSource(", 'binlog' = 'false'");
        try {
            // The invalid 'binlog' value is caught when the query is planned, not when the table
            // is created.
            tEnv().executeSql("SELECT * FROM s");
            fail("a source needs 'binlog' = 'true'");
        } catch (ValidationException e) {
            assertTrue(ExceptionUtils.findThrowableWithMessage(e, "'binlog' must be").isPresent());
        }

        // the row of setUp lies before the start time; cdcMode false gives each entry as +I
        Thread.sleep(1100);
        // The start time has second resolution, and the sleep of just over a second puts the setUp
        // insert in an earlier second.
        String startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        tEnv().executeSql("DROP TABLE s");
        createSource(
                ", 'binlogStartupMode' = 'timestamp', 'cdcMode' = 'false', 'startTime' = '"
                        + startTime
                        + "'");
        change("src_t");
        try (CloseableIterator<Row> rows = tEnv().executeSql("SELECT * FROM s").collect()) {
            // With cdcMode false each binlog entry is an insert of its image: the insert and the
            // update's before image give (2, b), and the after image and the delete give (2, c).
            assertEquals(
                    Arrays.asList("+I[2, b]", "+I[2, b]", "+I[2, c]", "+I[2, c]"), next(rows, 4));
        }
    }

    @Test(timeout = 120000)
    public void testTypesRoundTrip() throws Exception {
        execute("DROP TABLE IF EXISTS types_t");
        execute(
                "CREATE TABLE types_t (id int PRIMARY KEY, t int2, d numeric(10, 2), dt date,"
                        + " tm time, ts timestamp, b boolean)");
        execute("CALL set_table_property('types_t', 'binlog.level', 'replica')");
        tEnv().executeSql(
                        "CREATE TABLE types (id INT, t TINYINT, d DECIMAL(10, 2), dt DATE, tm TIME,"
                                + " ts TIMESTAMP, b BOOLEAN, PRIMARY KEY (id) NOT ENFORCED) WITH ("
                                + with("types_t")
                                + ", 'binlogStartupMode' = 'earliestOffset')");
        // The TINYINT value goes into an int2 column and reads back as TINYINT through the Flink
        // table's declared type.
        tEnv().executeSql(
                        "INSERT INTO types VALUES (1, CAST(7 AS TINYINT), 12.34, DATE '2026-01-02',"
                                + " TIME '03:04:05', TIMESTAMP '2026-01-02 03:04:05.123', TRUE)")
                .await();
        // Only id is given, so every other column is null, which the read checks for all six
        // types.
        tEnv().executeSql("INSERT INTO types (id) VALUES (2)").await();
        try (CloseableIterator<Row> rows = tEnv().executeSql("SELECT * FROM types").collect()) {
            List<String> read = next(rows, 2);
            // Sorted so the check does not depend on arrival order.
            read.sort(null);
            assertEquals(
                    Arrays.asList(
                            "+I[1, 7, 12.34, 2026-01-02, 03:04:05, 2026-01-02T03:04:05.123, true]",
                            "+I[2, null, null, null, null, null, null]"),
                    read);
        }
    }

    @Test(timeout = 120000)
    public void testBhclientAndHolohub() throws Exception {
        // The bhclient and holohub modes need the legacy timestamp conversion, as the next test
        // shows.
        tEnv().getConfig().set("hologres.timestamp-converting.legacy", "true");
        createSource(", 'sdkMode' = 'bhclient'");
        assertReadsSnapshotAndChanges();

        // The holohub run uses the older reported version 2.0.9.
        serverVersion("2.0.9");
        // Clears every row but (1, 'a') so the holohub snapshot starts the same as the first
        // run's.
        execute("DELETE FROM src_t WHERE id <> 1");
        tEnv().executeSql("DROP TABLE s");
        createSource(", 'sdkMode' = 'holohub'");
        assertReadsSnapshotAndChanges();
    }

    @Test(timeout = 120000)
    public void testLegacyTimestampConversionRequired() throws Exception {
        serverVersion("2.0.9");
        // Without the legacy setting each SDK mode must fail; the ValidationException comes
        // wrapped in the job's exception on the first next().
        for (String mode : new String[] {"bhclient", "holohub"}) {
            tEnv().executeSql("DROP TABLE IF EXISTS s");
            createSource(", 'sdkMode' = '" + mode + "'");
            try (CloseableIterator<Row> rows = tEnv().executeSql("SELECT * FROM s").collect()) {
                rows.next();
                fail(mode + " needs legacy timestamp conversion");
            } catch (RuntimeException e) {
                assertTrue(
                        ExceptionUtils.findThrowableWithMessage(
                                                e, "only supports legacy timestamp convertion")
                                        .get()
                                instanceof ValidationException);
            }
        }
    }

    @Test(timeout = 120000)
    public void testUpsertSource() throws Exception {
        createSource(", 'upsertSource' = 'true', 'binlogStartupMode' = 'earliestOffset'");
        // An upsert source declares no -U rows: only inserts, after-update images and deletes.
        assertTrue(
                tEnv().explainSql("SELECT * FROM s", ExplainDetail.CHANGELOG_MODE)
                        .contains("changelogMode=[I,UA,D]"));
        Schema schema =
                Schema.newBuilder()
                        .column("id", "INT NOT NULL")
                        .column("name", "STRING")
                        .primaryKey("id")
                        .build();
        // Upsert mode keyed on id lets the stream carry rows without before images.
        try (CloseableIterator<Row> rows =
                tEnv().toChangelogStream(tEnv().from("s"), schema, ChangelogMode.upsert())
                        .executeAndCollect()) {
            change("src_t");
            List<String> read = next(rows, 4);
            read.sort(null);
            // Row 1 is read from the earliest offset together with the changes, and no -U row
            // appears.
            assertEquals(Arrays.asList("+I[1, a]", "+I[2, b]", "+U[2, c]", "-D[2, c]"), read);
        }
    }
}
