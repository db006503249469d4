package com.alibaba.ververica.connectors.hologres.utils;

import com.alibaba.hologres.client.HoloClient;
import com.alibaba.ververica.connectors.hologres.api.HologresTableSchema;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;

import org.junit.Test;

import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.ENDPOINT;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.PASSWORD;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.USERNAME;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Tests for telling a missing database apart. */
public class HoloExceptionUtilsTest {

    @Test
    public void testDatabaseNotFound() {
        JDBCOptions options = new JDBCOptions("no_such_db", "t", USERNAME, PASSWORD, ENDPOINT);
        try (HoloClient client = new HoloClient(HologresTableSchema.createConfig(options))) {
            client.sql(conn -> conn.createStatement().execute("SELECT 1")).get();
            fail("the database does not exist");
        } catch (Exception e) {
            assertTrue(HoloExceptionUtils.isDatabaseNotFoundException(e, "no_such_db"));
            assertFalse(HoloExceptionUtils.isDatabaseNotFoundException(e, "other_db"));
        }
    }
}
