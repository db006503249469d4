/*
 * Tests the 'hologres' table sink end to end: each test declares a Flink table over a server table
 * through with(...), runs an INSERT in a local job and reads the server table back through query.
 * setUp drops and recreates sink_t and part_t before every test, so rows and partitions from
 * earlier tests don't carry over. Parallelism 1 keeps the changelog rows in one ordered stream.
 * assertRefused covers the cases where planning or running must fail with a given message.
 */
package com.alibaba.ververica.connectors.hologres.sink;

import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.ExplainDetail;
import org.apache.flink.table.api.Table;
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment;
import org.apache.flink.types.Row;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.ExceptionUtils;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.execute;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.query;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.with;
import static com.alibaba.ververica.connectors.hologres.example.HologresEvolutionExample.createSink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Writes through the 'hologres' table factory in a local Flink, into the server stand-in. */
public class HologresSinkTest {
    private StreamExecutionEnvironment env;
    private StreamTableEnvironment tEnv;

    @Before
    public void setUp() throws Exception {
        env = StreamExecutionEnvironment.getExecutionEnvironment();
        env.setParallelism(1);
        tEnv = StreamTableEnvironment.create(env);
        execute("DROP TABLE IF EXISTS sink_t, part_t CASCADE");
        execute("CREATE TABLE sink_t (id int PRIMARY KEY, name text, score float8)");
        execute(
                "CREATE TABLE part_t (id int, ds text, v text, PRIMARY KEY (id, ds)) PARTITION BY LIST (ds)");
    }

    /**
     * The Flink schema mirrors sink_t. extraOptions is pasted straight after with(table)'s
     * options, so it must begin with a comma, as in ", 'sdkMode' = 'jdbc_copy'"; an empty string
     * adds no options.
     */
    private void createTable(String name, String table, String extraOptions) {
        tEnv.executeSql(
                "CREATE TABLE "
                        + name
                        + " (id INT, name STRING, score DOUBLE, PRIMARY KEY (id) NOT ENFORCED)"
                        + " WITH ("
                        + with(table)
                        + extraOptions
                        + ")");
    }

    /**
     * The four rows trace to one result under default options: rows 1 and 2 are inserted, row 1
     * becomes (c, 3.0) and row 2 is deleted, leaving only "1,c,3".
     */
    private void writeChangelog(String options) throws Exception {
        createTable("c", "sink_t", options);
        Table changelog =
                tEnv.fromChangelogStream(
                        env.fromElements(
                                Row.ofKind(RowKind.INSERT, 1, "a", 1.0),
                                Row.ofKind(RowKind.INSERT, 2, "b", 2.0),
                                Row.ofKind(RowKind.UPDATE_AFTER, 1, "c", 3.0),
                                Row.ofKind(RowKind.DELETE, 2, "b", 2.0)));
        // await blocks until the bounded job ends, so the next query sees every row it wrote.
        changelog.executeInsert("c").await();
    }

    @Test
    public void testInsertUpdateAndDelete() throws Exception {
        writeChangelog("");
        assertEquals(Arrays.asList("1,c,3"), query("SELECT * FROM sink_t ORDER BY id"));
    }

    @Test
    public void testSinkParallelism() {
        createTable("s", "sink_t", ", 'sink.parallelism' = '3'");
        String plan =
                tEnv.explainSql(
                        "INSERT INTO s VALUES (1, 'a', 1.0)", ExplainDetail.JSON_EXECUTION_PLAN);
        // (?s) lets . cross line breaks, and [^}]* keeps the match inside the Data Sink node's
        // JSON object, so the 3 must be the sink's own parallelism, not that of another operator.
        assertTrue(plan, plan.matches("(?s).*\"pact\" : \"Data Sink\",[^}]*\"parallelism\" : 3.*"));
    }

    @Test
    public void testDeleteAsNullAndPartialInsert() throws Exception {
        // With NON_PK_FIELD_TO_NULL the DELETE of id 2 keeps the row and nulls name and score,
        // giving "2,null,null" instead of removing it.
        writeChangelog(
                ", 'deleteStrategy' = 'NON_PK_FIELD_TO_NULL', 'enablePartialInsert' = 'true'");
        assertEquals(
                Arrays.asList("1,c,3", "2,null,null"), query("SELECT * FROM sink_t ORDER BY id"));

        // Partial insert writes only id and name, so row 1 takes name z and keeps score 3 from the
        // earlier write.
        tEnv.executeSql("INSERT INTO c (id, name) VALUES (1, 'z')").await();
        assertEquals(
                Arrays.asList("1,z,3", "2,null,null"), query("SELECT * FROM sink_t ORDER BY id"));
    }

    @Test
    public void testStaticPartition() throws Exception {
        // The placeholders are the Flink table name, its PARTITIONED BY column and its options.
        String ddl =
                "CREATE TABLE %s (id INT, ds STRING, v STRING, PRIMARY KEY (id, ds) NOT ENFORCED) PARTITIONED BY (%s) WITH (%s)";
        tEnv.executeSql(String.format(ddl, "p", "ds", with("part_t")));
        // The row is read back from the child table part_t_2024, which setUp never creates.
        tEnv.executeSql("INSERT INTO p PARTITION (ds = '2024') SELECT 1, 'x'").await();
        assertEquals(Arrays.asList("1,2024,x"), query("SELECT * FROM part_t_2024"));
        HologresDynamicTableSink sink = createSink("part_t");
        sink.applyStaticPartition(Collections.singletonMap("ds", "2024"));
        // Asserts nothing; it only checks that copying a sink with a static partition and asking
        // for its runtime provider with a null context does not throw.
        sink.copy().getSinkRuntimeProvider(null);

        // v is declared as the partition key while part_t is partitioned by ds, so the insert must
        // fail.
        tEnv.executeSql(String.format(ddl, "wrong_key", "v", with("part_t")));
        assertRefused(
                "INSERT INTO wrong_key PARTITION (v = 'x') SELECT 1, '2024'",
                "Partition key in hologres physical table");
        // sink_t is not partitioned, so a static partition on it must fail.
        tEnv.executeSql(String.format(ddl, "not_parent", "ds", with("sink_t")));
        assertRefused(
                "INSERT INTO not_parent PARTITION (ds = '2024') SELECT 1, 'x'",
                "is not a partition parent table");
    }

    @Test
    public void testJdbcCopy() throws Exception {
        createTable("s", "sink_t", ", 'sdkMode' = 'jdbc_copy'");
        // The second name holds a double quote, a backslash and a comma, and its score is null;
        // the query shows that all of them arrive unchanged.
        tEnv.executeSql("INSERT INTO s VALUES (1, 'a', 1.0), (2, 'b\"\\,', CAST(NULL AS DOUBLE))")
                .await();
        assertEquals(
                Arrays.asList("1,a,1", "2,b\"\\,,null"), query("SELECT * FROM sink_t ORDER BY id"));

        tEnv.executeSql(
                "CREATE TABLE p (id INT, ds STRING, v STRING) WITH ("
                        + with("part_t")
                        + ", 'sdkMode' = 'jdbc_copy')");
        // part_t is a partition parent, which jdbc_copy mode must not write to.
        assertRefused("INSERT INTO p VALUES (1, 'x', 'y')", "does not support write parent table");
    }

    @Test
    public void testDeleteStrategyNeedsTheSamePrimaryKey() {
        // The Flink key is name while sink_t's key is id, which DELETE_ROW_ON_PK must refuse.
        tEnv.executeSql(
                "CREATE TABLE s (id INT, name STRING, score DOUBLE,"
                        + " PRIMARY KEY (name) NOT ENFORCED) WITH ("
                        + with("sink_t")
                        + ", 'deleteStrategy' = 'DELETE_ROW_ON_PK')");
        assertRefused(
                "INSERT INTO s VALUES (1, 'a', 1.0)",
                "Primary keys of flink ddl and hologres table must be same");
    }

    /**
     * fail throws an AssertionError, an Error rather than an Exception, so the catch below does
     * not swallow it. The message is looked for in the whole stringified trace, causes included,
     * so it may come from a nested cause.
     */
    private void assertRefused(String sql, String message) {
        try {
            tEnv.executeSql(sql).await();
            fail("must be refused: " + sql);
        } catch (Exception e) {
            assertTrue(
                    ExceptionUtils.stringifyException(e),
                    ExceptionUtils.stringifyException(e).contains(message));
        }
    }
}
