/*
 * Reads Hologres binlog records for assigned shards through a HoloHub ShardGroupReader.
 * openBinlogReader turns the inherited per-shard offsets into HoloHub offsets and registers them
 * with the reader. binlogFetch then reads entries one at a time until the batch is full, the
 * request timeout passes or wakeup is set. It drops entries whose lsn is not above the highest
 * already seen for that shard, converts the rest to RowData and groups them by shard id. Client
 * errors are retried with a back-off, and an expired table version rebuilds the reader from the
 * tracked lsns.
 */
package com.alibaba.ververica.connectors.hologres.holohub;

import com.alibaba.ververica.connectors.hologres.binlog.source.converter.HoloHubBinlogRecordConverter;
import com.alibaba.ververica.connectors.hologres.binlog.source.reader.AbstractHologresBinlogShardSplitReader;
import com.alibaba.ververica.connectors.hologres.binlog.source.record.BinlogSourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.record.SourceRecord;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;
import com.alibaba.ververica.connectors.hologres.utils.HoloBinlogUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.types.RowKind;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.hologres.com.aliyun.datahub.client.exception.DatahubClientException;
import shaded.hologres.com.aliyun.datahub.client.model.RecordEntry;
import shaded.hologres.com.aliyun.datahub.client.model.TupleRecordData;
import shaded.hologres.com.aliyun.datahub.clientlibrary.config.ConsumerConfig;
import shaded.hologres.com.aliyun.datahub.clientlibrary.consumer.ShardGroupReader;
import shaded.hologres.com.aliyun.datahub.clientlibrary.models.Offset;

@Deprecated
public class HologresHoloHubBinlogShardSplitReader<T>
        extends AbstractHologresBinlogShardSplitReader<T> {
    private static final Logger LOG =
            LoggerFactory.getLogger(HologresHoloHubBinlogShardSplitReader.class);
    /**
     * Passed to the consumer config as its fetch-latest delay, in milliseconds.
     */
    public static final int DEFAULT_FETCH_LATEST_DELAY = 500;
    private final HoloHubBinlogRecordConverter binlogRecordConverter;

    /**
     * Null until openBinlogReader runs, and set to null again when a table-version error closes
     * it.
     */
    private ShardGroupReader shardGroupReader;
    // config
    private final int requestTimeout;
    private final int retryInterval;
    private final int retryTimesLimit;
    /**
     * Consecutive failed reads. It persists across binlogFetch calls and resets to zero only after
     * a record is added to the batch.
     */
    int retryTimes = 0;

    public HologresHoloHubBinlogShardSplitReader(
            HoloHubBinlogRecordConverter binlogRecordConverter,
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
        this.requestTimeout = connectionParam.getBinlogRequestTimeoutMs();
        this.retryTimesLimit = connectionParam.getBinlogMaxRetryTimes();
        this.retryInterval = connectionParam.getBinlogRetryIntervalMs();
    }

    @Override
    public HologresShardSplitRecords<SourceRecord<T>> binlogFetch() throws IOException {
        HologresShardSplitRecords<SourceRecord<T>> recordsBySplits =
                new HologresShardSplitRecords<>();

        int currentSize = 0;
        long binlogFetchStartTime = System.currentTimeMillis();
        boolean gotRecord = false;
        Exception lastException = null;

        // requestTimeout serves as both the HTTP timeout and the time budget for one fetch. For
        // example, with a budget of 1000 ms, no new read starts once 1000 ms have passed since the
        // fetch began.
        while (currentSize < binlogBatchReadSize
                && System.currentTimeMillis() - binlogFetchStartTime < requestTimeout
                && !wakeup) {
            try {
                // Latency is timed only until the first kept record. After that, both values are
                // 0, so the gauge and lag update once per fetch at most.
                long beforeRead = gotRecord ? 0 : System.nanoTime();
                RecordEntry recordEntry = shardGroupReader.read();
                long readCost = gotRecord ? 0 : System.nanoTime() - beforeRead;
                readCounter.inc();

                if (recordEntry == null) {
                    readNullCounter.inc();
                    // An empty read with nothing gathered sleeps 200 ms before returning, so an
                    // idle shard does not cause a tight polling loop. If records were already
                    // gathered, the batch returns at once.
                    if (!gotRecord) {
                        Thread.sleep(200);
                    }
                    break;
                }
                if (readCost > 0) {
                    // readCost is in nanoseconds, so this reports microseconds. The lag is wall
                    // time minus the entry's system time.
                    latencyGauge.report(readCost / 1000);
                    currentFetchEventTimeLag =
                            System.currentTimeMillis() - recordEntry.getSystemTime();
                }
                TupleRecordData recordData = ((TupleRecordData) recordEntry.getRecordData());

                // skip records whose lsn is not above the largest one already seen for the shard
                Long lsn = (Long) recordData.getField(HoloBinlogUtil.BINLOG_LSN_COLUMN_INDEX);
                // The first entry seen for a shard is always accepted. After that, only a strictly
                // higher lsn passes. For example, with a stored max of 100, an lsn of 100 or 99 is
                // skipped, and 101 is kept and stored.
                if (!shardIdToMaxLsn.containsKey(recordEntry.getShardId())) {
                    shardIdToMaxLsn.put(recordEntry.getShardId(), lsn);
                } else {
                    if (lsn > shardIdToMaxLsn.get(recordEntry.getShardId())) {
                        shardIdToMaxLsn.put(recordEntry.getShardId(), lsn);
                    } else {
                        continue;
                    }
                }

                // These updates happen before the UPDATE_BEFORE check below. A dropped
                // UPDATE_BEFORE row therefore still counts toward binlogBatchReadSize and ends
                // latency timing, but leaves retryTimes unchanged.
                gotRecord = true;
                currentSize++;
                Collection<SourceRecord<T>> recordsForSplit =
                        recordsBySplits.recordsForSplit(recordEntry.getShardId());
                RowData rowdata = binlogRecordConverter.convertTo(recordData);
                // An upsert source drops UPDATE_BEFORE rows and keeps the UPDATE_AFTER rows.
                if (upsertSource && rowdata.getRowKind() == RowKind.UPDATE_BEFORE) {
                    continue;
                }
                recordsForSplit.add(
                        new BinlogSourceRecord(
                                (T) rowdata,
                                recordEntry.getSequence(),
                                recordEntry.getSystemTime()));
                retryTimes = 0;
            } catch (DatahubClientException e) {
                exceptionCounter.inc();

                LOG.warn("Failed to read record, retry {} times", retryTimes + 1, e);
                lastException = e;
                // The counter goes up only after the back-off sleep completes.
                try {
                    // An interrupt during the back-off aborts the fetch, as during the empty-read
                    // sleep.
                    Thread.sleep(retryInterval);
                    retryTimes++;
                } catch (InterruptedException interrupted) {
                    throw new RuntimeException(interrupted);
                }
                // On an expired table version, the reader is closed and rebuilt from the highest
                // lsn read from each shard. For example, if shard "0" last gave lsn 100, it
                // resumes at 101 with -1 as the offset's second field. Shards that never produced
                // a record keep their earlier offsets.
                if ("TableVersionExpired".equals(e.getErrorCode())) {
                    if (shardGroupReader != null) {
                        shardGroupReader.close();
                        shardGroupReader = null;
                    }
                    for (Map.Entry<String, Long> entry : shardIdToMaxLsn.entrySet()) {
                        // resume each shard right after the last lsn read from it
                        binlogOffsetMap.put(
                                entry.getKey(), new Tuple2<>(entry.getValue() + 1, -1L));
                    }
                    LOG.info(
                            "register binlog reader for table version mismatch, {}", binlogOffsetMap);
                    // Because shardGroupReader is now null, this creates a new ShardGroupReader
                    // before registering the offsets.
                    openBinlogReader();
                }
            } catch (Exception e) {
                // Any other failure aborts the fetch, including an interrupt during the empty-read
                // sleep.
                throw new RuntimeException(e);
            }

            // The fetch throws after more than retryTimesLimit consecutive failures. For example,
            // with a limit of 3, the fourth straight failure makes retryTimes 4 and raises the
            // IOException.
            if (lastException != null && retryTimes > retryTimesLimit) {
                throw new IOException("Failed to read hologres binlog after retries: ", lastException);
            }
        }

        // Clearing the flag lets the next fetch run normally after a wakeup ended this one early.
        wakeup = false;
        recordsBySplits.prepareForRead();

        return recordsBySplits;
    }

    @Override
    public void openBinlogReader() {
        // Each shard's stored pair becomes a HoloHub Offset, with the pair's first field first.
        Map<String, Offset> holoHubBinlogOffsetMap = new HashMap<>();
        for (Map.Entry<String, Tuple2<Long, Long>> entry : binlogOffsetMap.entrySet()) {
            holoHubBinlogOffsetMap.put(
                    entry.getKey(),
                    new Offset(entry.getValue().f0, entry.getValue().f1));
        }

        // An existing reader is reused, and only a missing one is created. The pool size equals
        // the number of shards in the offset map.
        if (shardGroupReader == null) {
            shardGroupReader =
                    new ShardGroupReader(
                            jdbcOptions.getDatabase(),
                            jdbcOptions.getBinlogTableName(),
                            getConsumerConfig(holoHubBinlogOffsetMap.size()));
        }
        shardGroupReader.createShardReader(holoHubBinlogOffsetMap);
    }

    @Override
    public void close() throws Exception {
        // The parent resources are closed first, then the shard reader if one was opened.
        super.close();
        if (shardGroupReader != null) {
            shardGroupReader.close();
        }
    }

    private ConsumerConfig getConsumerConfig(int assignedShardCount) {
        // Auto-commit and binary mode are off, and the fetch size equals the batch size. The
        // buffer holds two batches; for example, a batch size of 512 gives 1024.
        ConsumerConfig config =
                new ConsumerConfig(
                                jdbcOptions.getEndpoint(),
                                jdbcOptions.getUsername(),
                                jdbcOptions.getPassword())
                        .setClientProvider(
                                HolohubClientProvider.newHolohubClientProvider(jdbcOptions))
                        .setEnableBinary(false)
                        .setAutoCommit(false)
                        .setFetchSize(binlogBatchReadSize)
                        .setMaxShardReaderPoolSize(assignedShardCount)
                        .setMaxBufferSize(binlogBatchReadSize * 2)
                        .setFetchLatestDelayMs(DEFAULT_FETCH_LATEST_DELAY);

        // HTTP compression is disabled, and both the connect and read timeouts use requestTimeout.
        config
                .getHttpConfig()
                .setCompressType(null)
                .setConnTimeout(requestTimeout)
                .setReadTimeout(requestTimeout);
        return config;
    }
}
