package com.alibaba.ververica.connectors.hologres.config;

import com.alibaba.ververica.connectors.hologres.binlog.StartupMode;
import com.alibaba.ververica.connectors.hologres.utils.HologresConfigVersionUtil;

import java.util.Collections;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.ValidationException;
import org.junit.Test;

import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.tableConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Tests for reading the connector's settings. */
public class HologresConnectionParamTest {

    @Test
    public void testPropertyVersionDefaults() {
        Configuration config = tableConfig("t");
        config.setString("property-version", "0");
        HologresConfigVersionUtil.validateVersion(config);
        HologresConnectionParam v0 = new HologresConnectionParam(config, new Configuration());
        assertFalse(v0.isCdcMode());
        assertFalse(v0.isBinlog());
        assertEquals(StartupMode.EARLIEST_OFFSET, v0.getBinlogStartupMode());

        config.setString("property-version", "1");
        HologresConnectionParam v1 = new HologresConnectionParam(config, new Configuration());
        assertTrue(v1.isCdcMode());
        assertTrue(v1.isBinlog());
        assertEquals(StartupMode.INITIAL, v1.getBinlogStartupMode());

        config.setString("property-version", "2");
        try {
            HologresConfigVersionUtil.validateVersion(config);
            throw new AssertionError("property-version 2 must be refused");
        } catch (ValidationException expected) {
        }
    }

    @Test
    public void testTableConfigs() {
        assertEquals(
                Collections.singleton(
                        HologresTableConfigs.HOLOGRES_SOURCE_LEGACY_FILTER_PUSH_DOWN_ENABLED),
                HologresTableConfigs.getAllHologresTableConfigs());
    }
}
