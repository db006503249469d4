/*
 * Reads the rows of each assigned shard, then its binlog. handleSplitsChanges queues splits whose
 * snapshot is unfinished and stores a binlog offset for the others. Each fetch first takes one
 * queued split and scans its shard's rows through a HoloClient. When no snapshot is pending, fetch
 * reopens the subclass's binlog reader if offsets changed, then asks the subclass for the next
 * binlog batch. binlogOffsetMap, shardIdToMaxLsn and offsetsChanged are the state that
 * readSnapshot, addOffset, fetch and the subclass share.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.reader;

import com.alibaba.hologres.client.HoloClient;
import com.alibaba.hologres.client.exception.HoloClientException;
import com.alibaba.ververica.connectors.hologres.api.HologresTableSchema;
import com.alibaba.ververica.connectors.hologres.binlog.source.converter.JDBCBinlogRecordConverter;
import com.alibaba.ververica.connectors.hologres.binlog.source.record.BinlogSourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.record.SourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplit;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;
import com.alibaba.ververica.connectors.hologres.utils.HoloBinlogUtil;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsAddition;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsChange;
import org.apache.flink.metrics.Counter;
import org.apache.flink.metrics.Gauge;
import org.apache.flink.metrics.MetricGroup;
import org.apache.flink.runtime.metrics.MetricNames;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.types.DataType;

/**
 * Reads the shards of its splits: first the rows of a split whose snapshot is not completed, then
 * the binlog from each shard's offset on, through the reader that a subclass opens.
 */
public abstract class AbstractHologresBinlogShardSplitReader<T>
        implements SplitReader<SourceRecord<T>, HologresBinlogInputSplit> {

    protected final HologresConnectionParam connectionParam;
    protected final JDBCOptions jdbcOptions;
    protected final String[] fieldNames;
    protected final DataType[] fieldTypes;
    protected final String filterPredicate;
    protected final long limit;
    protected final int binlogBatchReadSize;
    protected final boolean upsertSource;
    /**
     * Volatile because Flink calls wakeUp from a thread other than the one running fetch.
     */
    protected volatile boolean wakeup;
    /**
     * Shard id to where its binlog is read from: the LSN (when above 0), else the start time in ms.
     */
    protected final Map<String, Tuple2<Long, Long>> binlogOffsetMap = new HashMap<>();
    /**
     * Shard id to the highest LSN known for it; readSnapshot stores the LSN it took before
     * scanning, and fetch turns each positive entry into a binlog offset of LSN + 1.
     */
    protected final Map<String, Long> shardIdToMaxLsn = new HashMap<>();
    /**
     * Read by the CURRENT_FETCH_EVENT_TIME_LAG gauge registered in the constructor; volatile
     * because the metric reporter reads it from its own thread.
     */
    protected volatile long currentFetchEventTimeLag;
    protected final Counter readCounter;
    protected final Counter readNullCounter;
    protected final Counter exceptionCounter;
    /**
     * The same instance that the constructor registers as binlogReadLatencyUs, since
     * MetricGroup.gauge returns the gauge it was given.
     */
    protected final LatencyGauge latencyGauge;

    /**
     * Splits whose shard rows still have to be scanned, in arrival order; fetch takes at most one
     * per call.
     */
    private final Queue<HologresBinlogInputSplit> snapshotSplits = new ArrayDeque<>();
    /**
     * Set by addOffset, so several added splits lead to a single reopen of the binlog reader on
     * the next fetch that finds no snapshot pending.
     */
    private boolean offsetsChanged;

    /**
     * Batch size and upsert mode come from connectionParam; the three counters and two gauges are
     * registered on the reader context's metric group once per instance.
     */
    public AbstractHologresBinlogShardSplitReader(
            HologresConnectionParam connectionParam,
            JDBCOptions jdbcOptions,
            String[] fieldNames,
            DataType[] fieldTypes,
            SourceReaderContext context,
            String filterPredicate,
            long limit) {
        this.connectionParam = connectionParam;
        this.jdbcOptions = jdbcOptions;
        this.fieldNames = fieldNames;
        this.fieldTypes = fieldTypes;
        this.filterPredicate = filterPredicate;
        this.limit = limit;
        this.binlogBatchReadSize = connectionParam.getBinlogBatchReadSize();
        this.upsertSource = connectionParam.isUpsertSource();
        MetricGroup metrics = context.metricGroup();
        this.readCounter = metrics.counter("binlogReadCount");
        this.readNullCounter = metrics.counter("binlogReadNullCount");
        this.exceptionCounter = metrics.counter("binlogReadExceptionCount");
        this.latencyGauge = metrics.gauge("binlogReadLatencyUs", new LatencyGauge());
        metrics.gauge(MetricNames.CURRENT_FETCH_EVENT_TIME_LAG, () -> currentFetchEventTimeLag);
    }

    /** Reads the next batch of binlog records of the opened shards. */
    public abstract HologresShardSplitRecords<SourceRecord<T>> binlogFetch() throws IOException;

    /** Opens the binlog reader for the shards of binlogOffsetMap, from their offsets. */
    public abstract void openBinlogReader();

    /**
     * Snapshot splits go first, so a shard's rows are emitted before any of its binlog records,
     * and the binlog reader is only reopened once every queued snapshot has been read.
     */
    @Override
    public RecordsWithSplitIds<SourceRecord<T>> fetch() throws IOException {
        HologresBinlogInputSplit snapshotSplit = snapshotSplits.poll();
        if (snapshotSplit != null) {
            return readSnapshot(snapshotSplit);
        }
        if (offsetsChanged) {
            // shards already read resume after their last LSN
            shardIdToMaxLsn.forEach(
                    (shard, lsn) -> {
                        // For example, shard "3" with LSN 41 gets the offset (42, -1); a shard
                        // whose LSN is 0 or less keeps the offset it already has, such as a start
                        // time.
                        if (lsn > 0) {
                            binlogOffsetMap.put(shard, new Tuple2<>(lsn + 1, -1L));
                        }
                    });
            openBinlogReader();
            offsetsChanged = false;
        }
        return binlogFetch();
    }

    /**
     * Returns a batch holding only this split: its rows, then a BinlogSourceRecord with a null row
     * and the LSN. The emitter treats that last record as the end of the snapshot. A shard missing
     * from the LSN lookup gets 0, so its binlog starts from the split's start time instead.
     */
    @SuppressWarnings("unchecked")
    private RecordsWithSplitIds<SourceRecord<T>> readSnapshot(HologresBinlogInputSplit split)
            throws IOException {
        String shard = split.getShardId();
        // the binlog goes on after the LSN that the shard had when its rows were read
        long maxLsn =
                HoloBinlogUtil.getCurrentShardIdToMaxLsn(jdbcOptions, new String[] {shard})
                        .getOrDefault(shard, 0L);
        HologresShardSplitRecords<SourceRecord<T>> records = new HologresShardSplitRecords<>();
        Collection<SourceRecord<T>> rows = records.recordsForSplit(shard);
        try (HoloClient client = new HoloClient(HologresTableSchema.createConfig(jdbcOptions))) {
            // Integer.parseInt needs the shard id to be a decimal string, or it throws
            // NumberFormatException.
            for (Object[] values :
                    client.scanShard(
                            jdbcOptions.getTable(),
                            fieldNames,
                            Integer.parseInt(shard),
                            filterPredicate,
                            limit)) {
                // values[i] is converted with fieldTypes[i], so the scanned columns must line up
                // by index with fieldTypes.
                GenericRowData row = new GenericRowData(values.length);
                for (int i = 0; i < values.length; i++) {
                    row.setField(
                            i,
                            JDBCBinlogRecordConverter.toFlinkValue(
                                    values[i],
                                    fieldTypes[i].getLogicalType(),
                                    connectionParam.isTimestampConvertingLegacy()));
                }
                rows.add(new SourceRecord<>((T) row));
            }
        } catch (HoloClientException e) {
            exceptionCounter.inc();
            throw new IOException("Failed to read the snapshot of shard " + shard, e);
        }
        // The time attached to this record is the wall-clock time of the end of the scan.
        rows.add(new BinlogSourceRecord<>(null, maxLsn, System.currentTimeMillis()));
        addOffset(shard, maxLsn, split.getStartTimeInMs());
        shardIdToMaxLsn.put(shard, maxLsn);
        // Must run before the batch is handed out, because nextSplit uses the iterator set here.
        records.prepareForRead();
        return records;
    }

    /**
     * For example, LSN 41 gives (42, -1), while LSN 0 gives (0, startTimeInMs); the unused half of
     * the pair is filled with -1 or 0.
     */
    private void addOffset(String shard, long lsn, long startTimeInMs) {
        binlogOffsetMap.put(
                shard, lsn > 0 ? new Tuple2<>(lsn + 1, -1L) : new Tuple2<>(0L, startTimeInMs));
        offsetsChanged = true;
    }

    /**
     * Only additions are accepted; any other kind of change throws.
     */
    @Override
    public void handleSplitsChanges(SplitsChange<HologresBinlogInputSplit> splitsChanges) {
        if (!(splitsChanges instanceof SplitsAddition)) {
            throw new UnsupportedOperationException(
                    "Unsupported splits change " + splitsChanges.getClass().getSimpleName());
        }
        // A split whose snapshot is completed resumes from its stored LSN or start time; any other
        // split is queued for a scan of its rows.
        for (HologresBinlogInputSplit split : splitsChanges.splits()) {
            if (split.isSnapshotCompleted()) {
                addOffset(split.getShardId(), split.getLsn(), split.getStartTimeInMs());
            } else {
                snapshotSplits.add(split);
            }
        }
    }

    @Override
    public void wakeUp() {
        wakeup = true;
    }

    @Override
    public void close() throws Exception {}

    /** The latency of the last binlog read, in microseconds. */
    public static class LatencyGauge implements Gauge<Long> {
        private volatile long latency;

        public void report(long latency) {
            this.latency = latency;
        }

        @Override
        public Long getValue() {
            return latency;
        }
    }

    /** The records of one fetch, by split. */
    public static class HologresShardSplitRecords<E> implements RecordsWithSplitIds<E> {
        private final Map<String, Collection<E>> recordsBySplit = new LinkedHashMap<>();
        private Iterator<Map.Entry<String, Collection<E>>> splits;
        private Iterator<E> records;

        /**
         * Returns the live collection for the split, creating it on first use, so callers add
         * records to it directly.
         */
        public Collection<E> recordsForSplit(String splitId) {
            return recordsBySplit.computeIfAbsent(splitId, id -> new ArrayList<>());
        }

        public void prepareForRead() {
            splits = recordsBySplit.entrySet().iterator();
        }

        @Override
        public String nextSplit() {
            // Returning null tells Flink that the batch has no more splits.
            if (!splits.hasNext()) {
                return null;
            }
            Map.Entry<String, Collection<E>> split = splits.next();
            records = split.getValue().iterator();
            return split.getKey();
        }

        @Override
        public E nextRecordFromSplit() {
            // Returns null before the first nextSplit call or once the split is exhausted, which
            // ends that split's records.
            return records != null && records.hasNext() ? records.next() : null;
        }

        /**
         * No split is ever reported finished, because binlog reading does not end.
         */
        @Override
        public Set<String> finishedSplits() {
            return Collections.emptySet();
        }
    }
}
