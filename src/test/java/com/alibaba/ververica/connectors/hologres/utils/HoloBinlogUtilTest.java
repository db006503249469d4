/*
 * Checks how HoloBinlogUtil picks a binlog SDK mode from the server version and the mode asked
 * for, and how it reads each shard's highest binlog LSN. choose sets the server version before
 * building the connection parameters, so the mode is chosen against that version. The version is
 * shared by later tests, so @After puts it back to 2.1.27.
 */
package com.alibaba.ververica.connectors.hologres.utils;

import com.alibaba.ververica.connectors.hologres.config.HologresConfigs;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.SDKMode;

import java.util.HashMap;
import java.util.Map;

import org.apache.flink.configuration.Configuration;
import org.junit.After;
import org.junit.Test;

import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.createBinlogTable;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.execute;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.jdbcOptions;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.query;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.serverVersion;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.tableConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Tests for choosing the binlog SDK mode and reading the shards' LSNs on the server stand-in. */
public class HoloBinlogUtilTest {

    @After
    public void resetVersion() throws Exception {
        serverVersion("2.1.27");
    }

    /**
     * The slot name is always set, so each case shows whether the chosen mode keeps it or clears
     * it; a null sdkMode leaves the option unset and tests the default.
     */
    private static HologresConnectionParam choose(String version, String sdkMode) throws Exception {
        serverVersion(version);
        Configuration config = tableConfig("t");
        config.setString("jdbcbinlogslotname", "my_slot");
        if (sdkMode != null) {
            config.set(HologresConfigs.SDK_MODE, sdkMode);
        }
        return HoloBinlogUtil.chooseBestBinlogSDKMode(
                new HologresConnectionParam(config, new Configuration()), config);
    }

    @Test
    public void testChooseBestBinlogSDKMode() throws Exception {
        // On 2.1.30 a jdbc request stays JDBC and the slot is cleared; bhclient on 2.1.27 is kept,
        // and holohub on 3.0.1 turns into JDBC_FIXED.
        HologresConnectionParam param = choose("2.1.30", "jdbc");
        assertEquals(SDKMode.JDBC, param.getSDKMode());
        assertNull(param.getJdbcBinlogSlotName());
        assertEquals(SDKMode.BHCLIENT, choose("2.1.27", "bhclient").getSDKMode());
        assertEquals(SDKMode.JDBC_FIXED, choose("3.0.1", "holohub").getSDKMode());

        // On 2.1.3 the default is JDBC and the slot is kept.
        param = choose("2.1.3", null);
        assertEquals(SDKMode.JDBC, param.getSDKMode());
        assertEquals("my_slot", param.getJdbcBinlogSlotName());
        assertEquals(SDKMode.JDBC_FIXED, choose("2.1.3", "jdbc_fixed").getSDKMode());

        // On 2.0.9 holohub is kept, and the default is BHCLIENT with the slot cleared.
        assertEquals(SDKMode.HOLOHUB, choose("2.0.9", "holohub").getSDKMode());
        param = choose("2.0.9", null);
        assertEquals(SDKMode.BHCLIENT, param.getSDKMode());
        assertNull(param.getJdbcBinlogSlotName());

        // On 1.3.40 the default is BHCLIENT, holohub is kept, and jdbc stays JDBC with the slot
        // kept.
        assertEquals(SDKMode.BHCLIENT, choose("1.3.40", null).getSDKMode());
        assertEquals(SDKMode.HOLOHUB, choose("1.3.40", "holohub").getSDKMode());
        param = choose("1.3.40", "jdbc");
        assertEquals(SDKMode.JDBC, param.getSDKMode());
        assertEquals("my_slot", param.getJdbcBinlogSlotName());
    }

    @Test
    public void testCurrentShardIdToMaxLsn() throws Exception {
        createBinlogTable("lsn_t", 2);
        execute("INSERT INTO lsn_t SELECT g, 'v' FROM generate_series(1, 10) g");
        // query returns rows as comma-joined strings, so the binlog table's name is the first row.
        String binlog = query("SELECT hologres.hg_binlog_table('lsn_t')").get(0);
        Map<String, Long> expected = new HashMap<>();
        for (String row :
                query("SELECT hg_shard_id, max(hg_binlog_lsn) FROM " + binlog + " GROUP BY 1")) {
            // Each row reads "shard,lsn", which is split into the expected map's key and value.
            expected.put(row.split(",")[0], Long.valueOf(row.split(",")[1]));
        }
        // Confirms that the ten rows reached both shards before comparing, so the check covers two
        // entries.
        assertEquals(2, expected.size());
        Map<String, Long> lsns =
                HoloBinlogUtil.getCurrentShardIdToMaxLsn(
                        jdbcOptions("lsn_t"), new String[] {"0", "1"});
        assertEquals(expected, lsns);
    }
}
