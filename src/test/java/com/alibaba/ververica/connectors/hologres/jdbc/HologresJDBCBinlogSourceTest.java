package com.alibaba.ververica.connectors.hologres.jdbc;

import com.alibaba.ververica.connectors.hologres.binlog.StartupMode;
import com.alibaba.ververica.connectors.hologres.binlog.source.converter.JDBCBinlogRecordConverter;
import com.alibaba.ververica.connectors.hologres.binlog.source.enumerator.HologresSourceEnumState;
import com.alibaba.ververica.connectors.hologres.binlog.source.enumerator.HologresSourceEnumStateSerializer;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplit;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplitSerializer;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.flink.api.connector.source.ReaderInfo;
import org.apache.flink.api.connector.source.SourceReader;
import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.mocks.MockSplitEnumeratorContext;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.testutils.source.reader.TestingReaderContext;
import org.apache.flink.connector.testutils.source.reader.TestingReaderOutput;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.util.CloseableIterator;
import org.junit.Test;

import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.change;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.createBinlogTable;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.execute;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.next;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.run;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.tableConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** HologresJDBCBinlogSource on the server stand-in. */
public class HologresJDBCBinlogSourceTest {
    private static final TableSchema SCHEMA =
            TableSchema.builder()
                    .field("id", DataTypes.INT().notNull())
                    .field("name", DataTypes.STRING())
                    .primaryKey("id")
                    .build();

    private static HologresJDBCBinlogSource source(
            StartupMode mode, long startTime, String... options) {
        Configuration config = tableConfig("bl_t");
        for (int i = 0; i < options.length; i += 2) {
            config.setString(options[i], options[i + 1]);
        }
        HologresConnectionParam param = new HologresConnectionParam(config, new Configuration());
        JDBCBinlogRecordConverter converter =
                new JDBCBinlogRecordConverter(
                        "bl_t",
                        SCHEMA.getFieldNames(),
                        SCHEMA.getFieldDataTypes(),
                        param,
                        param.isCdcMode(),
                        Collections.emptySet());
        return new HologresJDBCBinlogSource(
                param,
                SCHEMA,
                config,
                param.getJdbcOptions(),
                startTime,
                mode,
                converter,
                null,
                -1);
    }

    @Test(timeout = 120000)
    public void testSnapshotThenChanges() throws Exception {
        for (String[] options :
                new String[][] {{}, {"cdcmode", "false"}, {"upsertsource", "true"}}) {
            createBinlogTable("bl_t", 2);
            execute("INSERT INTO bl_t VALUES (1, 'a')");
            try (CloseableIterator<RowData> rows = run(source(StartupMode.INITIAL, 0, options))) {
                assertEquals(Arrays.asList("+I(1,a)"), next(rows, 1));
                change("bl_t");
                List<String> expected =
                        options.length == 0
                                ? Arrays.asList("+I(2,b)", "-U(2,b)", "+U(2,c)", "-D(2,c)")
                                : options[0].equals("cdcmode")
                                        ? Arrays.asList("+I(2,b)", "+I(2,b)", "+I(2,c)", "+I(2,c)")
                                        : Arrays.asList("+I(2,b)", "+U(2,c)", "-D(2,c)");
                assertEquals(expected, next(rows, expected.size()));
            }
        }
    }

    @Test(timeout = 120000)
    public void testEarliestOffsetAndTimestamp() throws Exception {
        createBinlogTable("bl_t", 1);
        execute("INSERT INTO bl_t VALUES (1, 'a')");
        execute("DELETE FROM bl_t WHERE id = 1");
        Thread.sleep(20);
        long startTime = System.currentTimeMillis();
        Thread.sleep(20);
        execute("INSERT INTO bl_t VALUES (3, 'c')");
        try (CloseableIterator<RowData> rows = run(source(StartupMode.EARLIEST_OFFSET, 0))) {
            assertEquals(Arrays.asList("+I(1,a)", "-D(1,a)", "+I(3,c)"), next(rows, 3));
        }
        try (CloseableIterator<RowData> rows = run(source(StartupMode.TIMESTAMP, startTime))) {
            assertEquals(Arrays.asList("+I(3,c)"), next(rows, 1));
        }
    }

    /** Reads with a reader until the output holds n rows; returns them. */
    private static List<String> read(
            SourceReader<RowData, HologresBinlogInputSplit> reader,
            TestingReaderOutput<RowData> output,
            int n)
            throws Exception {
        while (output.getEmittedRecords().size() < n) {
            reader.pollNext(output);
            reader.isAvailable().get();
        }
        List<String> rows = new ArrayList<>();
        for (RowData row : output.getEmittedRecords()) {
            rows.add(
                    row.getRowKind().shortString()
                            + "("
                            + row.getInt(0)
                            + ","
                            + row.getString(1)
                            + ")");
        }
        return rows;
    }

    @Test(timeout = 120000)
    public void testRestoreFromCheckpoint() throws Exception {
        createBinlogTable("bl_t", 2);
        execute("INSERT INTO bl_t VALUES (1, 'a'), (2, 'b')");
        HologresJDBCBinlogSource source = source(StartupMode.INITIAL, 0);
        MockSplitEnumeratorContext<HologresBinlogInputSplit> context =
                new MockSplitEnumeratorContext<>(1);
        context.registerReader(new ReaderInfo(0, "localhost"));
        SplitEnumerator<HologresBinlogInputSplit, HologresSourceEnumState> enumerator =
                source.createEnumerator(context);
        enumerator.start();
        SourceReader<RowData, HologresBinlogInputSplit> reader =
                source.createReader(new TestingReaderContext());
        reader.start();
        reader.addSplits(context.getSplitsAssignmentSequence().get(0).assignment().get(0));
        TestingReaderOutput<RowData> output = new TestingReaderOutput<>();
        read(reader, output, 2);
        execute("INSERT INTO bl_t VALUES (3, 'c'), (4, 'd')");
        read(reader, output, 4);

        HologresBinlogInputSplitSerializer splitSerializer =
                new HologresBinlogInputSplitSerializer();
        List<HologresBinlogInputSplit> restored = new ArrayList<>();
        for (HologresBinlogInputSplit split : reader.snapshotState(1)) {
            restored.add(
                    splitSerializer.deserialize(
                            splitSerializer.getVersion(), splitSerializer.serialize(split)));
        }
        HologresSourceEnumStateSerializer stateSerializer = new HologresSourceEnumStateSerializer();
        MockSplitEnumeratorContext<HologresBinlogInputSplit> restoredContext =
                new MockSplitEnumeratorContext<>(1);
        restoredContext.registerReader(new ReaderInfo(0, "localhost"));
        source.restoreEnumerator(
                        restoredContext,
                        stateSerializer.deserialize(
                                stateSerializer.getVersion(),
                                stateSerializer.serialize(enumerator.snapshotState(1))))
                .start();
        assertTrue(restoredContext.getSplitsAssignmentSequence().isEmpty());
        reader.close();

        execute("UPDATE bl_t SET name = 'e' WHERE id = 4");
        SourceReader<RowData, HologresBinlogInputSplit> restoredReader =
                source.createReader(new TestingReaderContext());
        restoredReader.start();
        restoredReader.addSplits(restored);
        assertEquals(
                Arrays.asList("-U(4,d)", "+U(4,e)"),
                read(restoredReader, new TestingReaderOutput<>(), 2));
        restoredReader.close();
    }

    @Test
    public void testEnumeratorSpreadsAndReassignsShards() throws Exception {
        createBinlogTable("bl_t", 4);
        MockSplitEnumeratorContext<HologresBinlogInputSplit> context =
                new MockSplitEnumeratorContext<>(2);
        context.registerReader(new ReaderInfo(0, "localhost"));
        context.registerReader(new ReaderInfo(1, "localhost"));
        SplitEnumerator<HologresBinlogInputSplit, ?> enumerator =
                source(StartupMode.EARLIEST_OFFSET, 0).createEnumerator(context);
        enumerator.start();
        List<HologresBinlogInputSplit> ofReader1 =
                context.getSplitsAssignmentSequence().get(0).assignment().get(1);
        assertEquals(
                Arrays.asList("0", "2"),
                shards(context.getSplitsAssignmentSequence().get(0).assignment().get(0)));
        assertEquals(Arrays.asList("1", "3"), shards(ofReader1));

        enumerator.addSplitsBack(ofReader1, 1);
        assertEquals(
                Arrays.asList("1", "3"),
                shards(context.getSplitsAssignmentSequence().get(1).assignment().get(1)));
    }

    private static List<String> shards(List<HologresBinlogInputSplit> splits) {
        List<String> shards = new ArrayList<>();
        splits.forEach(split -> shards.add(split.getShardId()));
        return shards;
    }
}
