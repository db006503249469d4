/*
 * Runs the blackhole-client binlog source in a local Flink job against a binlogged Hologres table
 * and checks the change rows it emits. It also checks the log configuration that BhclientUtils
 * generates. The two tests share only the temporary-folder rule.
 */
package com.alibaba.ververica.connectors.hologres.bhclient;

import com.alibaba.ververica.connectors.hologres.binlog.StartupMode;
import com.alibaba.ververica.connectors.hologres.binlog.source.converter.BhclientBinlogRecordConverter;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.utils.BhclientUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.util.CloseableIterator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.change;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.createBinlogTable;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.next;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.run;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.tableConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** HologresBhclientBinlogSource on the blackhole client stand-in, and BhclientUtils. */
public class HologresBhclientBinlogSourceTest {
    /**
     * JUnit creates and deletes a fresh folder around each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 120000)
    public void testReadChanges() throws Exception {
        // Recreated on each run, so earlier runs leave no rows behind.
        createBinlogTable("bh_t", 2);
        TableSchema schema =
                TableSchema.builder()
                        .field("id", DataTypes.INT().notNull())
                        .field("name", DataTypes.STRING())
                        .build();
        Configuration config = tableConfig("bh_t");
        HologresConnectionParam param = new HologresConnectionParam(config, new Configuration());
        // The converter and the source take the same field names, so positions 0 and 1 are id and
        // name, as next() reads them.
        BhclientBinlogRecordConverter converter =
                new BhclientBinlogRecordConverter(
                        "bh_t", schema.getFieldNames(), param, true, Collections.emptySet());
        // Starting from the earliest offset means the change() call made right after startup is
        // read even if it lands before the reader attaches.
        HologresBhclientBinlogSource source =
                new HologresBhclientBinlogSource(
                        param,
                        schema,
                        config,
                        param.getJdbcOptions(),
                        0,
                        StartupMode.EARLIEST_OFFSET,
                        converter,
                        "bh_t",
                        converter.getBlinkTableFields(),
                        null,
                        -1);
        try (CloseableIterator<RowData> rows = run(source)) {
            change("bh_t");
            // The update arrives as a -U/+U pair carrying the before and after images, and the
            // delete carries the last value, c.
            assertEquals(Arrays.asList("+I(2,b)", "-U(2,b)", "+U(2,c)", "-D(2,c)"), next(rows, 4));
        }
    }

    @Test
    public void testGenerateLogConfiguration() throws Exception {
        // The previous jna.tmpdir is saved so the finally block can restore it for later tests.
        String tmpdir = System.getProperty("jna.tmpdir");
        System.setProperty("jna.tmpdir", folder.getRoot().getPath());
        // With log.file pointing at a TaskManager log, the generated configuration must log to
        // bhclient.log in the same directory.
        System.setProperty("log.file", "/opt/flink/log/tm.log");
        try {
            String content =
                    new String(
                            Files.readAllBytes(new File(BhclientUtils.generate()).toPath()),
                            StandardCharsets.UTF_8);
            // The file content is the failure message, so a mismatch shows what was written.
            assertTrue(content, content.contains("fileName=/opt/flink/log/bhclient.log"));
        } finally {
            System.setProperty("jna.tmpdir", tmpdir);
            System.clearProperty("log.file");
        }
    }
}
