/*
 * Reads a binlog table end to end through HologresHolohubBinlogSource. The test creates the table,
 * builds the HoloHub record converter from the table's topic, runs the source and checks the rows
 * that one change sequence produces. The client helper writes the HoloHub endpoint into the JDBC
 * options before creating a client. Because of that, the same options object later handed to the
 * source already carries it.
 */
package com.alibaba.ververica.connectors.hologres.holohub;

import com.alibaba.ververica.connectors.hologres.binlog.RetryUtil;
import com.alibaba.ververica.connectors.hologres.binlog.StartupMode;
import com.alibaba.ververica.connectors.hologres.binlog.source.converter.HoloHubBinlogRecordConverter;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;
import com.alibaba.ververica.connectors.hologres.utils.JDBCUtils;

import java.util.Arrays;
import java.util.Collections;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.util.CloseableIterator;
import org.junit.Test;

import shaded.hologres.com.aliyun.datahub.client.DatahubClient;

import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.change;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.createBinlogTable;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.next;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.run;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.tableConfig;
import static org.junit.Assert.assertEquals;

/** HologresHolohubBinlogSource on the HoloHub SDK stand-in and the server stand-in. */
public class HologresHolohubBinlogSourceTest {

    /**
     * Mutates the given options: the endpoint found for them is stored back before the client is
     * built.
     */
    private static DatahubClient client(JDBCOptions options) {
        options.setHolohubEndpoint(JDBCUtils.getHolohubEndpoint(options));
        return HolohubClientProvider.newHolohubClientProvider(options).getClient();
    }

    @Test(timeout = 120000)
    public void testReadChanges() throws Exception {
        createBinlogTable("hub_t", 2);
        TableSchema schema =
                TableSchema.builder()
                        .field("id", DataTypes.INT().notNull())
                        .field("name", DataTypes.STRING())
                        .build();
        Configuration config = tableConfig("hub_t");
        // The second, empty Configuration adds nothing to the table options.
        HologresConnectionParam param = new HologresConnectionParam(config, new Configuration());
        JDBCOptions options = param.getJdbcOptions();
        // The topic for the binlog table is looked up with retries through a client built from the
        // same options.
        HoloHubBinlogRecordConverter converter =
                new HoloHubBinlogRecordConverter(
                        "hub_t",
                        schema.getFieldNames(),
                        schema.getFieldTypes(),
                        schema.getFieldDataTypes(),
                        param,
                        RetryUtil.getTopicWithRetry(
                                client(options),
                                options.getDatabase(),
                                options.getBinlogTableName()),
                        true,
                        Collections.emptySet());
        // EARLIEST_OFFSET makes reading start at the oldest binlog entry, so changes made after
        // run() started are read even if the source subscribes late.
        HologresHolohubBinlogSource source =
                new HologresHolohubBinlogSource(
                        param,
                        schema,
                        config,
                        options,
                        0,
                        StartupMode.EARLIEST_OFFSET,
                        converter,
                        null,
                        -1);
        try (CloseableIterator<RowData> rows = run(source)) {
            change("hub_t");
            // The table starts empty, so the only rows are those of change: an insert of 2/b, an
            // update to c as a before and after pair, then a delete, in that order.
            assertEquals(Arrays.asList("+I(2,b)", "-U(2,b)", "+U(2,c)", "-D(2,c)"), next(rows, 4));
        }
    }
}
