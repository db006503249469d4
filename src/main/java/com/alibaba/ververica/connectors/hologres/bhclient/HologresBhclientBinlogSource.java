/*
 * Builds the Flink source reader for the binlog source that goes through the blackhole client. The
 * shared settings are held by the base class. The converter, SQL table name and business field
 * names are kept here and handed to a shard split reader, which is wired to a record queue and an
 * emitter inside a HologresBinlogSourceReader.
 */
package com.alibaba.ververica.connectors.hologres.bhclient;

import com.alibaba.ververica.connectors.hologres.binlog.StartupMode;
import com.alibaba.ververica.connectors.hologres.binlog.source.AbstractHologresBinlogSource;
import com.alibaba.ververica.connectors.hologres.binlog.source.converter.BhclientBinlogRecordConverter;
import com.alibaba.ververica.connectors.hologres.binlog.source.reader.HologresBinlogRecordEmitter;
import com.alibaba.ververica.connectors.hologres.binlog.source.reader.HologresBinlogSourceReader;
import com.alibaba.ververica.connectors.hologres.binlog.source.record.SourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplit;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;

import org.apache.flink.api.connector.source.SourceReader;
import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.synchronization.FutureCompletingBlockingQueue;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;

/**
 * Hologres binlog read with blink table api shaded sdk by blackhole client.
 */
@Deprecated
public class HologresBhclientBinlogSource extends AbstractHologresBinlogSource {
    private final BhclientBinlogRecordConverter binlogRecordConverter;
    /**
     * Business column names passed unchanged to each split reader, which places the binlog
     * metadata columns after them.
     */
    private final String[] blinkTableFields;

    /**
     * Passed on to the split reader and from there to the client provider, where it becomes part
     * of the client cache key.
     */
    private final String sqlTableName;

    public HologresBhclientBinlogSource(
            HologresConnectionParam connectionParam,
            TableSchema tableSchema,
            Configuration config,
            JDBCOptions jdbcOptions,
            long startTimeInMs,
            StartupMode startupMode,
            BhclientBinlogRecordConverter binlogRecordConverter,
            String sqlTableName,
            String[] blinkTableFields,
            String filterPredicate,
            long limit) {
        super(
                connectionParam,
                tableSchema,
                config,
                jdbcOptions,
                startTimeInMs,
                startupMode,
                filterPredicate,
                limit);
        this.binlogRecordConverter = binlogRecordConverter;
        this.sqlTableName = sqlTableName;
        this.blinkTableFields = blinkTableFields;
    }

    /**
     * Every call builds a fresh queue, emitter and split reader, so parallel readers share no
     * state created here. The split reader is not opened at this point: it gets its client and
     * shard readers only when openBinlogReader runs on it.
     */
    @Override
    public SourceReader<RowData, HologresBinlogInputSplit> createReader(
            SourceReaderContext readerContext) throws Exception {
        // The split reader's batches are handed to the source reader through this queue.
        FutureCompletingBlockingQueue<RecordsWithSplitIds<SourceRecord<RowData>>> elementsQueue =
                new FutureCompletingBlockingQueue<>();

        HologresBinlogRecordEmitter<RowData> recordEmitter = new HologresBinlogRecordEmitter<>();

        SplitReader<SourceRecord<RowData>, HologresBinlogInputSplit> splitReader =
                new HologresBhclientBinlogShardSplitReader<>(
                        binlogRecordConverter,
                        connectionParam,
                        jdbcOptions,
                        fieldNames,
                        fieldTypes,
                        sqlTableName,
                        blinkTableFields,
                        readerContext,
                        filterPredicate,
                        limit);

        return new HologresBinlogSourceReader(
                elementsQueue,
                splitReader,
                recordEmitter,
                tableProperties,
                readerContext);
    }
}
