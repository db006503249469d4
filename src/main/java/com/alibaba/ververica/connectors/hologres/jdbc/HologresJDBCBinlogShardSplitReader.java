/*
 * Reads the binlog of the shards given to this reader through a HoloClient and turns each entry
 * into a RowData record tagged with its LSN and time. openBinlogReader creates the client once and
 * seeds the positions map from binlogOffsetMap. Each binlogFetch call then reads every shard from
 * its position, moves that shard's LSN past the last entry read, and groups the records by shard
 * id. The inherited counters, the latency gauge, shardIdToMaxLsn and the event-time lag are
 * updated during each fetch.
 */
package com.alibaba.ververica.connectors.hologres.jdbc;

import com.alibaba.hologres.client.HoloClient;
import com.alibaba.hologres.client.exception.HoloClientException;
import com.alibaba.ververica.connectors.hologres.api.HologresTableSchema;
import com.alibaba.ververica.connectors.hologres.binlog.source.converter.JDBCBinlogRecordConverter;
import com.alibaba.ververica.connectors.hologres.binlog.source.reader.AbstractHologresBinlogShardSplitReader;
import com.alibaba.ververica.connectors.hologres.binlog.source.record.BinlogSourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.record.SourceRecord;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.types.RowKind;

/** Reads the binlog of its shards over JDBC, through the Hologres client. */
public class HologresJDBCBinlogShardSplitReader
        extends AbstractHologresBinlogShardSplitReader<RowData> {
    /**
     * Pause before returning an empty batch, so that a reader whose shards have nothing new
     * doesn't poll the server in a tight loop.
     */
    private static final long IDLE_WAIT_MS = 100;

    private final JDBCBinlogRecordConverter binlogRecordConverter;
    private HoloClient client;
    /** Shard id to the LSN and the time in microseconds that its next read starts from. */
    private final Map<String, long[]> positions = new HashMap<>();

    public HologresJDBCBinlogShardSplitReader(
            JDBCBinlogRecordConverter binlogRecordConverter,
            HologresConnectionParam connectionParam,
            JDBCOptions jdbcOptions,
            String[] fieldNames,
            DataType[] fieldTypes,
            SourceReaderContext context,
            String filterPredicate,
            long limit) {
        super(
                connectionParam,
                jdbcOptions,
                fieldNames,
                fieldTypes,
                context,
                filterPredicate,
                limit);
        this.binlogRecordConverter = binlogRecordConverter;
    }

    @Override
    public void openBinlogReader() {
        // The client is kept across calls, so opening again only reseeds the positions.
        if (client == null) {
            client = new HoloClient(HologresTableSchema.createConfig(jdbcOptions));
        }
        // Negative offsets are clamped to 0, and the time, taken as milliseconds, is multiplied by
        // 1000 to give microseconds. For example, the offset (LSN -1, 1500 ms) becomes {0,
        // 1500000}.
        binlogOffsetMap.forEach(
                (shard, offset) ->
                        positions.put(
                                shard,
                                new long[] {
                                    Math.max(offset.f0, 0), Math.max(offset.f1, 0) * 1000
                                }));
    }

    @Override
    public HologresShardSplitRecords<SourceRecord<RowData>> binlogFetch() throws IOException {
        HologresShardSplitRecords<SourceRecord<RowData>> records =
                new HologresShardSplitRecords<>();
        boolean gotRecord = false;
        try {
            // Each shard is read once per call, with binlogBatchReadSize passed as the batch size.
            for (Map.Entry<String, long[]> position : positions.entrySet()) {
                long[] from = position.getValue();
                long beforeRead = System.nanoTime();
                // The shard key must be a decimal string; a non-numeric key throws
                // NumberFormatException.
                List<Object[]> entries =
                        client.readBinlog(
                                jdbcOptions.getTable(),
                                connectionParam.getJdbcBinlogSlotName(),
                                fieldNames,
                                Integer.parseInt(position.getKey()),
                                from[0],
                                from[1],
                                binlogBatchReadSize);
                readCounter.inc();
                if (entries.isEmpty()) {
                    readNullCounter.inc();
                    continue;
                }
                // Latency in microseconds, reported only for reads that returned entries.
                latencyGauge.report((System.nanoTime() - beforeRead) / 1000);
                gotRecord = true;
                for (Object[] entry : entries) {
                    // Relies on this entry layout: index 0 holds the LSN and index 2 the time in
                    // microseconds, which is divided by 1000 to get milliseconds.
                    long lsn = ((Number) entry[0]).longValue();
                    long timestampMs = ((Number) entry[2]).longValue() / 1000;
                    // Moves the shard's next read past this entry so that the same LSN is not read
                    // again. Entries are handled in list order, so the last one sets the position.
                    from[0] = lsn + 1;
                    shardIdToMaxLsn.put(position.getKey(), lsn);
                    currentFetchEventTimeLag = System.currentTimeMillis() - timestampMs;
                    RowData row = binlogRecordConverter.convert(entry);
                    // An upsert source keeps only the after-image of an update. The before-image
                    // is dropped, but its LSN still counts as consumed.
                    if (upsertSource && row.getRowKind() == RowKind.UPDATE_BEFORE) {
                        continue;
                    }
                    records.recordsForSplit(position.getKey())
                            .add(new BinlogSourceRecord<>(row, lsn, timestampMs));
                }
            }
            // Sleeps only when every shard came back empty and no wakeup was requested since the
            // last fetch.
            if (!gotRecord && !wakeup) {
                Thread.sleep(IDLE_WAIT_MS);
            }
        } catch (HoloClientException e) {
            exceptionCounter.inc();
            throw new IOException("Failed to read hologres binlog", e);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early. The flag is restored for the caller, and the
            // records gathered so far are still returned.
            Thread.currentThread().interrupt();
        }
        // Reached on every path except a client error, so a wakeup shortens at most one idle wait.
        wakeup = false;
        records.prepareForRead();
        return records;
    }

    @Override
    public void close() throws Exception {
        // Superclass state is released first. The client is closed only if openBinlogReader
        // created it.
        super.close();
        if (client != null) {
            client.close();
        }
    }
}
