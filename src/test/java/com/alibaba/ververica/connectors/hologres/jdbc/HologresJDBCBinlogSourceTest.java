/*
 * Exercises HologresJDBCBinlogSource in three ways. First it runs the whole source, which reads a
 * snapshot and then binlog changes. Second it drives the enumerator and reader by hand and
 * restores both from a checkpoint that passes through their serializers. Third it checks how the
 * enumerator spreads shards over two readers and reassigns returned ones. source() builds every
 * source for table bl_t with the same schema and converter; only the startup mode differs.
 */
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
    /**
     * id is the primary key, matching the key of the bl_t table that each test creates.
     */
    private static final TableSchema SCHEMA =
            TableSchema.builder()
                    .field("id", DataTypes.INT().notNull())
                    .field("name", DataTypes.STRING())
                    .primaryKey("id")
                    .build();

    private static HologresJDBCBinlogSource source(StartupMode mode) {
        Configuration config = tableConfig("bl_t");
        HologresConnectionParam param = new HologresConnectionParam(config, new Configuration());
        // The converter gets the CDC flag from the same connection parameters as the source.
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
                0,
                mode,
                converter,
                null,
                -1);
    }

    @Test(timeout = 120000)
    public void testSnapshotThenChanges() throws Exception {
        createBinlogTable("bl_t", 2);
        // This row exists before the source starts, so only the INITIAL snapshot can deliver it.
        execute("INSERT INTO bl_t VALUES (1, 'a')");
        try (CloseableIterator<RowData> rows = run(source(StartupMode.INITIAL))) {
            // The snapshot row must come first, before any binlog change made afterwards.
            assertEquals(Arrays.asList("+I(1,a)"), next(rows, 1));
            change("bl_t");
            assertEquals(Arrays.asList("+I(2,b)", "-U(2,b)", "+U(2,c)", "-D(2,c)"), next(rows, 4));
        }
    }

    /** Reads with a reader until the output holds n rows; returns them. */
    private static List<String> read(
            SourceReader<RowData, HologresBinlogInputSplit> reader,
            TestingReaderOutput<RowData> output,
            int n)
            throws Exception {
        // Polls, then blocks on the availability future until more data can arrive; with fewer
        // than n rows ever arriving, the test timeout ends the loop.
        while (output.getEmittedRecords().size() < n) {
            reader.pollNext(output);
            reader.isAvailable().get();
        }
        // Returns the first n rows of the whole output, so calls add up: after read(..., 2),
        // read(..., 4) returns all four rows.
        return next(output.getEmittedRecords().iterator(), n);
    }

    @Test(timeout = 120000)
    public void testRestoreFromCheckpoint() throws Exception {
        createBinlogTable("bl_t", 2);
        execute("INSERT INTO bl_t VALUES (1, 'a'), (2, 'b')");
        HologresJDBCBinlogSource source = source(StartupMode.INITIAL);
        // One reader slot; reader 0 is registered before start, so the enumerator's assignment on
        // start goes to it.
        MockSplitEnumeratorContext<HologresBinlogInputSplit> context =
                new MockSplitEnumeratorContext<>(1);
        context.registerReader(new ReaderInfo(0, "localhost"));
        SplitEnumerator<HologresBinlogInputSplit, HologresSourceEnumState> enumerator =
                source.createEnumerator(context);
        enumerator.start();
        SourceReader<RowData, HologresBinlogInputSplit> reader =
                source.createReader(new TestingReaderContext());
        reader.start();
        // The first assignment in the sequence, holding reader 0's splits.
        reader.addSplits(context.getSplitsAssignmentSequence().get(0).assignment().get(0));
        TestingReaderOutput<RowData> output = new TestingReaderOutput<>();
        // The two snapshot rows; the two rows inserted next must then come from the binlog, making
        // four in total.
        read(reader, output, 2);
        execute("INSERT INTO bl_t VALUES (3, 'c'), (4, 'd')");
        read(reader, output, 4);

        HologresBinlogInputSplitSerializer splitSerializer =
                new HologresBinlogInputSplitSerializer();
        List<HologresBinlogInputSplit> restored = new ArrayList<>();
        // The reader's splits at checkpoint 1 carry its read position; each goes through serialize
        // and deserialize at the current version, as a restore would.
        for (HologresBinlogInputSplit split : reader.snapshotState(1)) {
            restored.add(
                    splitSerializer.deserialize(
                            splitSerializer.getVersion(), splitSerializer.serialize(split)));
        }
        HologresSourceEnumStateSerializer stateSerializer = new HologresSourceEnumStateSerializer();
        MockSplitEnumeratorContext<HologresBinlogInputSplit> restoredContext =
                new MockSplitEnumeratorContext<>(1);
        restoredContext.registerReader(new ReaderInfo(0, "localhost"));
        // The enumerator is restored from its own serialized state; its start must assign nothing,
        // because the splits travel in the reader's state.
        source.restoreEnumerator(
                        restoredContext,
                        stateSerializer.deserialize(
                                stateSerializer.getVersion(),
                                stateSerializer.serialize(enumerator.snapshotState(1))))
                .start();
        assertTrue(restoredContext.getSplitsAssignmentSequence().isEmpty());
        // The first reader is closed before the update, so only a reader restored from the
        // checkpoint can see it.
        reader.close();

        // Runs while no reader is open; the restored reader must resume after the checkpoint and
        // return only this update, not the snapshot rows or the inserts again.
        execute("UPDATE bl_t SET name = 'e' WHERE id = 4");
        SourceReader<RowData, HologresBinlogInputSplit> restoredReader =
                source.createReader(new TestingReaderContext());
        restoredReader.start();
        // The splits come from the reader's snapshot, not from the enumerator.
        restoredReader.addSplits(restored);
        assertEquals(
                Arrays.asList("-U(4,d)", "+U(4,e)"),
                read(restoredReader, new TestingReaderOutput<>(), 2));
        restoredReader.close();
    }

    @Test
    public void testEnumeratorSpreadsAndReassignsShards() throws Exception {
        // A binlog table with shards "0" to "3", which the enumerator spreads over two readers.
        createBinlogTable("bl_t", 4);
        MockSplitEnumeratorContext<HologresBinlogInputSplit> context =
                new MockSplitEnumeratorContext<>(2);
        context.registerReader(new ReaderInfo(0, "localhost"));
        context.registerReader(new ReaderInfo(1, "localhost"));
        SplitEnumerator<HologresBinlogInputSplit, ?> enumerator =
                source(StartupMode.EARLIEST_OFFSET).createEnumerator(context);
        enumerator.start();
        List<HologresBinlogInputSplit> ofReader1 =
                context.getSplitsAssignmentSequence().get(0).assignment().get(1);
        // Shards alternate between readers: shard i goes to reader i mod 2, giving 0 and 2 to
        // reader 0 and 1 and 3 to reader 1.
        assertEquals(
                Arrays.asList("0", "2"),
                shards(context.getSplitsAssignmentSequence().get(0).assignment().get(0)));
        assertEquals(Arrays.asList("1", "3"), shards(ofReader1));

        // Splits handed back for subtask 1 must form a new assignment to that still registered
        // reader, in the same order.
        enumerator.addSplitsBack(ofReader1, 1);
        assertEquals(
                Arrays.asList("1", "3"),
                shards(context.getSplitsAssignmentSequence().get(1).assignment().get(1)));
    }

    /**
     * Maps splits to their shard ids, keeping the order of the list.
     */
    private static List<String> shards(List<HologresBinlogInputSplit> splits) {
        List<String> shards = new ArrayList<>();
        splits.forEach(split -> shards.add(split.getShardId()));
        return shards;
    }
}
