/*
 * A binlog source that reads Hologres changes through HoloHub. It keeps the HoloHub record
 * converter and passes the remaining settings to its parent. In createReader, each call builds a
 * fresh element queue, record emitter and HoloHub shard split reader. It wires them into a
 * HologresBinlogSourceReader using the connection, schema-derived fields and table properties held
 * by the parent.
 */
package com.alibaba.ververica.connectors.hologres.holohub;

import com.alibaba.ververica.connectors.hologres.binlog.StartupMode;
import com.alibaba.ververica.connectors.hologres.binlog.source.AbstractHologresBinlogSource;
import com.alibaba.ververica.connectors.hologres.binlog.source.converter.HoloHubBinlogRecordConverter;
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

@Deprecated
public class HologresHolohubBinlogSource extends AbstractHologresBinlogSource {
    private final HoloHubBinlogRecordConverter binlogRecordConverter;

    public HologresHolohubBinlogSource(
            HologresConnectionParam connectionParam,
            TableSchema tableSchema,
            Configuration config,
            JDBCOptions jdbcOptions,
            long startTimeInMs,
            StartupMode startupMode,
            HoloHubBinlogRecordConverter binlogRecordConverter,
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
        // The converter is stored here and handed to each split reader that createReader builds.
        // It turns HoloHub tuples into RowData.
        this.binlogRecordConverter = binlogRecordConverter;
    }

    @Override
    public SourceReader<RowData, HologresBinlogInputSplit> createReader(
            SourceReaderContext readerContext) throws Exception {
        // A new queue is made on every call, so each parallel reader gets its own queue between
        // the split reader and the source reader.
        FutureCompletingBlockingQueue<RecordsWithSplitIds<SourceRecord<RowData>>> elementsQueue =
                new FutureCompletingBlockingQueue<>();
        final HologresBinlogRecordEmitter<RowData> recordEmitter =
                new HologresBinlogRecordEmitter<>();
        // A single split reader instance, shared by the source reader.
        SplitReader<SourceRecord<RowData>, HologresBinlogInputSplit> splitReader =
                new HologresHoloHubBinlogShardSplitReader<>(
                        binlogRecordConverter,
                        connectionParam,
                        jdbcOptions,
                        fieldNames,
                        fieldTypes,
                        readerContext,
                        filterPredicate,
                        limit);
        // The same readerContext goes to both the split reader and the source reader.
        return new HologresBinlogSourceReader<>(
                elementsQueue, splitReader, recordEmitter, tableProperties, readerContext);
    }
}
