/*
 * Runs the Hologres catalog through a streaming Flink TableEnvironment. It creates, lists,
 * describes, writes, reads and drops tables with Flink SQL, and checks each effect on the server
 * with direct queries. The CATALOG prefix is left unclosed, so each test appends its own options
 * and the closing parenthesis. Refused statements go through assertRefused, which looks for the
 * expected text anywhere in the exception's cause chain. A last test checks through ServiceLoader
 * that exactly one ConnectorMetadataFactory is registered.
 */
package com.alibaba.ververica.connectors.hologres.catalog;

import com.alibaba.ververica.connectors.common.meta.ConnectorMetadataFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;
import org.apache.flink.util.CollectionUtil;
import org.apache.flink.util.ExceptionUtils;
import org.junit.Test;

import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.DATABASE;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.ENDPOINT;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.PASSWORD;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.USERNAME;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.execute;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The Hologres catalog in Flink SQL, on the server stand-in. */
public class HologresCatalogTest {
    /**
     * The WITH clause has no closing parenthesis; every user must append its own options or just
     * ")" before running it.
     */
    private static final String CATALOG =
            String.format(
                    "CREATE CATALOG holo WITH ('type' = 'hologres', 'endpoint' = '%s', 'dbname' = '%s', 'username' = '%s', 'password' = '%s'",
                    ENDPOINT, DATABASE, USERNAME, PASSWORD);

    /**
     * Drains the whole result into Row strings such as "+I[public]", so it only suits statements
     * whose result ends, such as SHOW and DESCRIBE.
     */
    private static List<String> rows(TableEnvironment tEnv, String sql) {
        return CollectionUtil.iteratorToList(tEnv.executeSql(sql).collect()).stream()
                .map(Row::toString)
                .collect(Collectors.toList());
    }

    @Test(timeout = 120000)
    public void testCatalogJob() throws Exception {
        execute("DROP TABLE IF EXISTS cat_t");
        TableEnvironment tEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        // The binlog.ttl given on the catalog must reach tables created through it: cat_t below
        // never sets it, yet its server properties must list binlog.ttl 3600.
        tEnv.executeSql(CATALOG + ", 'table_property.binlog.ttl' = '3600')");
        tEnv.executeSql("USE CATALOG holo");
        assertTrue(rows(tEnv, "SHOW DATABASES").contains("+I[public]"));
        tEnv.executeSql(
                "CREATE TABLE cat_t (id INT, name STRING, PRIMARY KEY (id) NOT ENFORCED) WITH ('table_property.binlog.level' = 'replica')");
        // The server's property rows come back sorted by key; both the table-level binlog.level
        // and the catalog-level binlog.ttl must appear there.
        assertEquals(
                Arrays.asList("binlog.level,replica", "binlog.ttl,3600", "orientation,row,column"),
                query(
                        "SELECT property_key, property_value FROM hologres.hg_table_properties WHERE table_name = 'cat_t' ORDER BY 1"));
        // await makes the insert job finish before the table is listed and read.
        tEnv.executeSql("INSERT INTO cat_t VALUES (1, 'a')").await();
        assertTrue(rows(tEnv, "SHOW TABLES").contains("+I[cat_t]"));
        assertEquals(
                Arrays.asList(
                        "+I[id, INT, false, PRI(id), null, null]",
                        "+I[name, STRING, true, null, null, null]"),
                rows(tEnv, "DESCRIBE cat_t"));
        // The streaming SELECT need not end by itself, so only its first row is read;
        // try-with-resources then closes the iterator.
        try (CloseableIterator<Row> read = tEnv.executeSql("SELECT * FROM cat_t").collect()) {
            assertEquals("+I[1, a]", read.next().toString());
        }
        // Dropping through the catalog must remove the table on the server too, which the empty
        // pg_class lookup shows.
        tEnv.executeSql("DROP TABLE cat_t");
        assertEquals(
                Collections.emptyList(), query("SELECT 1 FROM pg_class WHERE relname = 'cat_t'"));

        // CASCADE also drops partition child tables left over from an earlier run.
        execute("DROP TABLE IF EXISTS cat_sales CASCADE");
        tEnv.executeSql(
                "CREATE TABLE cat_sales (id INT, ds STRING, amount INT,"
                        + " PRIMARY KEY (id, ds) NOT ENFORCED) PARTITIONED BY (ds)");
        // The generated DDL must name ds as the partition column.
        assertTrue(
                rows(tEnv, "SHOW CREATE TABLE cat_sales").get(0).contains("PARTITIONED BY (`ds`)"));
        // A static PARTITION clause fills ds, so the row must land in the child table named
        // cat_sales_ plus that value, with ds stored in the row.
        tEnv.executeSql("INSERT INTO cat_sales PARTITION (ds = '20260102') VALUES (3, 7)").await();
        assertEquals(Arrays.asList("3,20260102,7"), query("SELECT * FROM cat_sales_20260102"));

        // Each refusal is matched on a message fragment: an unknown table, then an unknown schema.
        assertRefused(tEnv, "SELECT * FROM no_such_table", "Object 'no_such_table' not found");
        assertRefused(tEnv, "SHOW TABLES FROM no_such_schema", "'no_such_schema' doesn't exist");
        // A CREATE TABLE carrying the sdkMode option must be refused with a message containing "is
        // not persisted".
        assertRefused(
                tEnv,
                "CREATE TABLE other_t (id INT) WITH ('sdkMode' = 'jdbc')",
                "is not persisted");
        // Two partition columns must be refused, since the catalog takes at most one.
        assertRefused(
                tEnv,
                "CREATE TABLE other_t (a INT, b INT) PARTITIONED BY (a, b)",
                "one column at most");
    }

    @Test
    public void testFactoryOptions() {
        TableEnvironment tEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        // The catalog is renamed, and each case below then changes just one option before closing
        // the statement.
        String other = CATALOG.replace("CATALOG holo", "CATALOG other");
        // An unsupported property-version must be refused when the catalog is created.
        assertRefused(tEnv, other + ", 'property-version' = '2')", "property-version 2");
        // Only dbname changes here, so the refusal shows the database is checked when the catalog
        // is created.
        assertRefused(
                tEnv,
                other.replace("'dbname' = '" + DATABASE + "'", "'dbname' = 'no_such_db'") + ")",
                "Hologres database no_such_db does not exist");
    }

    @Test
    public void testMetadataFactoryService() {
        List<String> identifiers = new ArrayList<>();
        // Collects the propertiesIdentifier of each registered factory; the singleton list below
        // demands exactly one.
        ServiceLoader.load(ConnectorMetadataFactory.class)
                .forEach(factory -> identifiers.add(factory.propertiesIdentifier()));
        assertEquals(Collections.singletonList("ververica-connector-hologres"), identifiers);
    }

    /**
     * Any Exception from executeSql counts as a refusal only if some throwable in its cause chain
     * has a message containing the given text; otherwise the full stack trace becomes the
     * assertion message. fail throws an AssertionError, which is not an Exception, so a statement
     * that is accepted still fails the test.
     */
    private static void assertRefused(TableEnvironment tEnv, String sql, String message) {
        try {
            tEnv.executeSql(sql);
            fail("must be refused: " + sql);
        } catch (Exception e) {
            assertTrue(
                    ExceptionUtils.stringifyException(e),
                    ExceptionUtils.findThrowableWithMessage(e, message).isPresent());
        }
    }
}
