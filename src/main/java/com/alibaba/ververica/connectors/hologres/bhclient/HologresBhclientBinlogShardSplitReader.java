/*
 * Reads Hologres binlog rows for the shards of a split through a blackhole client table reader and
 * turns them into batches of source records grouped by shard id. openBinlogReader must run first:
 * it builds the client provider, creates one reader over every shard in binlogOffsetMap and seeks
 * each shard to its start position. binlogFetch then pulls rows from that reader, converts each
 * through the record converter and records the last LSN per shard in the shared shardIdToMaxLsn
 * map. close releases the reader before the client that created it.
 */
package com.alibaba.ververica.connectors.hologres.bhclient;

import com.alibaba.hologres.client.BlackholeClientConfigPB;
import com.alibaba.hologres.client.BlackholeClientException;
import com.alibaba.hologres.client.BlackholeTableBinlogReader;
import com.alibaba.hologres.client.model.TableSchema;
import com.alibaba.ververica.connectors.hologres.api.HologresTableSchema;
import com.alibaba.ververica.connectors.hologres.binlog.source.converter.BhclientBinlogRecordConverter;
import com.alibaba.ververica.connectors.hologres.binlog.source.reader.AbstractHologresBinlogShardSplitReader;
import com.alibaba.ververica.connectors.hologres.binlog.source.record.BinlogSourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.record.SourceRecord;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;
import com.alibaba.ververica.connectors.hologres.utils.HoloBinlogUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.blackholeclientjni.com.alibaba.blink.dataformat.BinaryRow;

/**
 * Blink binlog reader is initialized with the blackhole client sdk.
 */
@Deprecated
public class HologresBhclientBinlogShardSplitReader<T>
        extends AbstractHologresBinlogShardSplitReader<T> {
    private static final Logger LOG =
            LoggerFactory.getLogger(HologresBhclientBinlogShardSplitReader.class);

    /**
     * Cursor type passed to seek when a shard has no positive start LSN and must start from a time
     * instead.
     */
    private static final int CURSOR_TYPE_SYSTEM_TIME = 4;

    private final BhclientBinlogRecordConverter binlogRecordConverter;
    /**
     * Business column names; each fetched row holds these columns first and the binlog metadata
     * columns after them, so this length is the offset of every metadata column.
     */
    private final String[] blinkTableFields;

    private final String sqlTableName;

    /**
     * Created in openBinlogReader and owns the client that the shard reader is built from; close
     * shuts it down after the reader.
     */
    private transient HologresBhclientClientProvider clientProvider;
    /**
     * Null until openBinlogReader succeeds; binlogFetch dereferences it without a check.
     */
    private BlackholeTableBinlogReader shardGroupReader;

    // ------------------------------------------------------------------------

    public HologresBhclientBinlogShardSplitReader(
            BhclientBinlogRecordConverter binlogRecordConverter,
            HologresConnectionParam connectionParam,
            JDBCOptions jdbcOptions,
            String[] fieldNames,
            DataType[] fieldTypes,
            String sqlTableName,
            String[] blinkTableFields,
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
        this.blinkTableFields = blinkTableFields;
        this.sqlTableName = sqlTableName;
    }

    /**
     * Fills one batch of at most binlogBatchReadSize rows, stopping early on wakeup or on the
     * first empty poll after at least one row arrived. Empty polls before any row are retried, so
     * the call can block until data appears or wakeup is set. Every row is counted toward the
     * limit, including UPDATE_BEFORE rows that are dropped for upsert sources.
     */
    public HologresShardSplitRecords<SourceRecord<T>> binlogFetch() throws IOException {
        HologresShardSplitRecords<SourceRecord<T>> recordsBySplits =
                new HologresShardSplitRecords<>();
        int currentSize = 0;
        boolean gotRecord = false;
        while (currentSize < binlogBatchReadSize && !wakeup) {
            try {
                // Latency is timed only while no row has been received yet, so readCost is
                // non-zero just for the poll that yields the first data.
                long beforeRead = gotRecord ? 0L : System.nanoTime();
                BlackholeTableBinlogReader.GetNextResult recordsResult = shardGroupReader.getNext();
                long readCost = gotRecord ? 0L : System.nanoTime() - beforeRead;

                // An empty poll before any data retries; after data it ends the batch so that
                // buffered rows are returned.
                if (recordsResult.rows.size() == 0) {
                    readNullCounter.inc();
                    if (!gotRecord) {
                        continue;
                    } else {
                        break;
                    }
                }
                // report fetch latency only for the first record
                if (readCost > 0L) {
                    // Nanoseconds divided by 1000, so the gauge gets microseconds; for example
                    // 2,500,000 ns is reported as 2500.
                    latencyGauge.report(readCost / 1000);
                }
                if (recordsResult.rows.size() > 0) {
                    String shardId = String.valueOf(recordsResult.shardId);
                    // Seeds a shard's LSN with -1 the first time it returns rows; the loop below
                    // overwrites it with each row's LSN in turn.
                    if (!shardIdToMaxLsn.containsKey(shardId)) {
                        shardIdToMaxLsn.put(shardId, -1L);
                    }
                    for (int i = 0; i < recordsResult.rows.size(); i++) {
                        BinaryRow row = recordsResult.rows.GetRow(i);
                        RowData rowData = binlogRecordConverter.convertTo(row);
                        // The LSN sits after the business columns, matching the projection order
                        // set in openBinlogReader; with 3 business fields it is read at 3 plus
                        // BINLOG_LSN_COLUMN_INDEX.
                        long lsn =
                                row.getLong(
                                        blinkTableFields.length
                                                + HoloBinlogUtil.BINLOG_LSN_COLUMN_INDEX);
                        // Divided by 1000 so the timestamp is in the same unit as
                        // System.currentTimeMillis, which the lag below subtracts it from.
                        long timeStamp =
                                row.getLong(
                                                blinkTableFields.length
                                                        + HoloBinlogUtil
                                                                .BINLOG_TIMESTAMP_COLUMN_INDEX)
                                        / 1000L;

                        readCounter.inc();
                        shardIdToMaxLsn.put(shardId, lsn);
                        currentFetchEventTimeLag = System.currentTimeMillis() - timeStamp;
                        gotRecord = true;
                        currentSize++;
                        Collection<SourceRecord<T>> recordsForSplit =
                                recordsBySplits.recordsForSplit(shardId);
                        // Upsert sources drop UPDATE_BEFORE rows, but the row has already updated
                        // the LSN, the counters and currentSize, so it still counts toward the
                        // batch limit.
                        if (upsertSource && rowData.getRowKind() == RowKind.UPDATE_BEFORE) {
                            continue;
                        }
                        recordsForSplit.add(
                                new BinlogSourceRecord(rowData, lsn, timeStamp)
                        );
                    }
                }
            } catch (Exception e) {
                exceptionCounter.inc();
                // Any failure, including one from conversion, is counted and rethrown, so the
                // partly filled batch is discarded.
                throw new IOException("Failed to read hologres binlog, failed reason: ", e);
            }
        }

        // Clears the flag so that a wakeup ends only the fetch in progress, not the next one.
        wakeup = false;
        recordsBySplits.prepareForRead();
        return recordsBySplits;
    }

    /**
     * Wraps BlackholeClientException in a RuntimeException, so failures in client creation or
     * seeking surface unchecked.
     */
    public void openBinlogReader() {
        try {
            TableSchema hologresTableSchema = HologresTableSchema.get(connectionParam).get();
            clientProvider = new HologresBhclientClientProvider(connectionParam, sqlTableName);

            // Projects the business fields followed by the metadata columns, which fixes the
            // column positions binlogFetch reads the LSN and timestamp from.
            BlackholeClientConfigPB.TableBinlogReaderCreateOptions.Builder opts =
                    BlackholeClientConfigPB.TableBinlogReaderCreateOptions.newBuilder()
                            .setTableDesc(
                                    clientProvider
                                            .getClient()
                                            .toTableDesc(
                                                    connectionParam.getDatabase(),
                                                    hologresTableSchema.getSchemaName(),
                                                    hologresTableSchema.getTableName()))
                            .setProjections(
                                    clientProvider
                                            .getClient()
                                            .fieldsToColumnDescs(
                                                    ArrayUtils.concat(
                                                            blinkTableFields,
                                                            HoloBinlogUtil
                                                                    .BINLOG_METADATA_COLUMNS_FOR_BHCLIENT)))
                            .setPreReadQueueSize(connectionParam.getBhclientReaderQueue())
                            .setPreReadBatchSize(connectionParam.getBhclientReaderBatch())
                            .setRetry(true)
                            .setRpcTimeoutMs(0);
            // Each key of binlogOffsetMap is a shard id in decimal text; a key that does not parse
            // throws NumberFormatException.
            for (Map.Entry<String, Tuple2<Long, Long>> entry : binlogOffsetMap.entrySet()) {
                opts.addShardIds(Integer.parseInt(entry.getKey()));
            }
            shardGroupReader =
                    clientProvider.getClient().createBlackholeTableBinlogReader(opts.build());

            // A positive LSN in f0 resumes from that LSN; otherwise the shard starts from the time
            // in f1.
            for (Map.Entry<String, Tuple2<Long, Long>> entry : binlogOffsetMap.entrySet()) {
                if (entry.getValue().f0 > 0L) {
                    shardGroupReader.seek(Integer.parseInt(entry.getKey()), entry.getValue().f0);
                } else {
                    shardGroupReader.seek(
                            Integer.parseInt(entry.getKey()),
                            CURSOR_TYPE_SYSTEM_TIME,
                            // convert milliseconds to microseconds.
                            entry.getValue().f1 * 1000);
                }
            }
        } catch (BlackholeClientException e) {
            throw new RuntimeException("create bhclient client failed, because:", e);
        }
    }

    @Override
    public void close() throws Exception {
        super.close();
        // Either field can still be null if openBinlogReader was never called or failed part way.
        if (null != shardGroupReader) {
            // Closes without waiting for requests still in flight, so close does not block on
            // them.
            shardGroupReader.setWaitReqsBeforeClose(false);
            shardGroupReader.close();
        }
        // Closed after the reader because the reader was created from this provider's client.
        if (clientProvider != null) {
            clientProvider.closeClient();
        }
    }
}
