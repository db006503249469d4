/*
 * Flink source that reads Hologres binlog rows over JDBC, one split per shard, and emits them as
 * RowData. The constructor stores the record converter and hands the other settings to
 * AbstractHologresBinlogSource, whose fields (connection, options, schema, filter, limit, table
 * properties) createReader later reads. Each reader pairs a JDBC shard split reader with an
 * emitter and a queue inside a HologresBinlogSourceReader. The split reader fetches batches of
 * SourceRecord per split into the queue, and the source reader passes them through the emitter as
 * RowData.
 */
package com.alibaba.ververica.connectors.hologres.jdbc;

import com.alibaba.ververica.connectors.hologres.binlog.StartupMode;
import com.alibaba.ververica.connectors.hologres.binlog.source.AbstractHologresBinlogSource;
import com.alibaba.ververica.connectors.hologres.binlog.source.converter.JDBCBinlogRecordConverter;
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
 * Hologres binlog source, user case: 1.get binlog of special shard. 2.just use jdbc(use internal
 * ipaddress), no need use holohub;
 */
public class HologresJDBCBinlogSource extends AbstractHologresBinlogSource {

    /**
     * Turns JDBC binlog rows into RowData; the same instance is given to every split reader this
     * source creates.
     */
    private final JDBCBinlogRecordConverter binlogRecordConverter;

    public HologresJDBCBinlogSource(
            HologresConnectionParam connectionParam,
            TableSchema tableSchema,
            Configuration cfg,
            JDBCOptions jdbcOptions,
            long startTimeMs,
            StartupMode startupMode,
            JDBCBinlogRecordConverter binlogRecordConverter,
            String filterPredicate,
            long limit) {
        // Start time, startup mode, filter predicate and limit are kept by the base class;
        // filterPredicate and limit are read back in createReader.
        super(
                connectionParam,
                tableSchema,
                cfg,
                jdbcOptions,
                startTimeMs,
                startupMode,
                filterPredicate,
                limit);
        this.binlogRecordConverter = binlogRecordConverter;
    }

    /**
     * Each call builds its own queue, emitter and split reader, so readers created by separate
     * calls share only the converter and the base-class settings.
     */
    @Override
    public SourceReader<RowData, HologresBinlogInputSplit> createReader(
            SourceReaderContext readerContext) throws Exception {
        // Hands fetched batches from the split reader to the source reader; it goes to the source
        // reader, not the split reader.
        FutureCompletingBlockingQueue<RecordsWithSplitIds<SourceRecord<RowData>>> elementsQueue =
                new FutureCompletingBlockingQueue<>();

        HologresBinlogRecordEmitter<RowData> recordEmitter = new HologresBinlogRecordEmitter<>();

        // The schema's field names and types and the reader context come with the filter and
        // limit, so each split reader applies them.
        SplitReader<SourceRecord<RowData>, HologresBinlogInputSplit> splitReader =
                new HologresJDBCBinlogShardSplitReader(
                        binlogRecordConverter,
                        connectionParam,
                        jdbcOptions,
                        fieldNames,
                        fieldTypes,
                        readerContext,
                        filterPredicate,
                        limit);

        // Table properties from the base class go to the source reader along with the queue, split
        // reader and emitter built above.
        return new HologresBinlogSourceReader(
                elementsQueue, splitReader, recordEmitter, tableProperties, readerContext);
    }
}
