/*
 * Concrete binlog source whose createReader picks one of three transport paths from the SDK mode
 * that HoloBinlogUtil.chooseBestBinlogSDKMode reports. JDBC and JDBC_FIXED share one path, HOLOHUB
 * has its own, and any other mode falls to bhclient. Each path builds a record converter and wraps
 * it in a shard split reader, and the split reader is then wrapped in a HologresBinlogSourceReader
 * with a new queue and emitter. The HoloHub and bhclient paths require legacy timestamp conversion
 * and throw ValidationException otherwise. The HoloHub path also resolves its endpoint and fetches
 * topic metadata before it builds its converter.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source;

import com.alibaba.ververica.connectors.hologres.bhclient.HologresBhclientBinlogShardSplitReader;
import com.alibaba.ververica.connectors.hologres.binlog.RetryUtil;
import com.alibaba.ververica.connectors.hologres.binlog.StartupMode;
import com.alibaba.ververica.connectors.hologres.binlog.source.converter.BhclientBinlogRecordConverter;
import com.alibaba.ververica.connectors.hologres.binlog.source.converter.HoloHubBinlogRecordConverter;
import com.alibaba.ververica.connectors.hologres.binlog.source.converter.JDBCBinlogRecordConverter;
import com.alibaba.ververica.connectors.hologres.binlog.source.reader.HologresBinlogRecordEmitter;
import com.alibaba.ververica.connectors.hologres.binlog.source.reader.HologresBinlogSourceReader;
import com.alibaba.ververica.connectors.hologres.binlog.source.record.SourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplit;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;
import com.alibaba.ververica.connectors.hologres.config.SDKMode;
import com.alibaba.ververica.connectors.hologres.holohub.HologresHoloHubBinlogShardSplitReader;
import com.alibaba.ververica.connectors.hologres.holohub.HolohubClientProvider;
import com.alibaba.ververica.connectors.hologres.jdbc.HologresJDBCBinlogShardSplitReader;
import com.alibaba.ververica.connectors.hologres.utils.HoloBinlogUtil;
import com.alibaba.ververica.connectors.hologres.utils.JDBCUtils;

import java.util.Arrays;
import java.util.Set;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.connector.source.SourceReader;
import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.synchronization.FutureCompletingBlockingQueue;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.data.RowData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.hologres.com.aliyun.datahub.client.model.GetTopicResult;

/** A source for Hologres binlog. */
public class HologresBinlogSource extends AbstractHologresBinlogSource {
    private static final Logger LOG = LoggerFactory.getLogger(HologresBinlogSource.class);
    /**
     * Legacy TypeInformation per column, kept beside the base class's DataType array; only the
     * HoloHub converter takes it.
     */
    private final TypeInformation<?>[] fieldTypeInfos;
    /**
     * Only the bhclient split reader receives this name.
     */
    private final String sqlTableName;
    /**
     * Every converter receives this set, whichever path is chosen.
     */
    private final Set<String> nullValues;

    public HologresBinlogSource(
            HologresConnectionParam connectionParam,
            TableSchema tableSchema,
            Configuration tableProperties,
            JDBCOptions jdbcOptions,
            long startTimeInMs,
            StartupMode startupMode,
            String sqlTableName,
            String filterPredicate,
            long limit,
            Set<String> nullValues) {
        super(
                connectionParam,
                tableSchema,
                tableProperties,
                jdbcOptions,
                startTimeInMs,
                startupMode,
                filterPredicate,
                limit);
        // getFieldTypes returns the legacy TypeInformation form of the columns, in the same order
        // as fieldNames.
        this.fieldTypeInfos = tableSchema.getFieldTypes();
        this.sqlTableName = sqlTableName;
        this.nullValues = nullValues;
    }

    @Override
    public SourceReader<RowData, HologresBinlogInputSplit> createReader(
            SourceReaderContext sourceReaderContext) throws Exception {
        // A new queue for each reader; it is handed to HologresBinlogSourceReader as the buffer
        // between the split reader's fetches and record emission.
        FutureCompletingBlockingQueue<RecordsWithSplitIds<SourceRecord<RowData>>> elementsQueue =
                new FutureCompletingBlockingQueue<>();
        HologresBinlogRecordEmitter<RowData> recordEmitter = new HologresBinlogRecordEmitter<>();
        // This local shadows the field; everything below, including the SDK-mode branch and each
        // isCdcMode call, reads the chosen param rather than this.connectionParam.
        HologresConnectionParam connectionParam =
                HoloBinlogUtil.chooseBestBinlogSDKMode(
                        this.connectionParam, this.tableProperties);
        SplitReader<SourceRecord<RowData>, HologresBinlogInputSplit> splitReader;
        // Both JDBC modes take this branch, so they share the same converter and split reader
        // classes.
        if (SDKMode.JDBC == connectionParam.getSDKMode()
                || SDKMode.JDBC_FIXED == connectionParam.getSDKMode()) {
            // CDC mode comes from the chosen connection param, not straight from the table
            // options.
            JDBCBinlogRecordConverter binlogRecordConverter =
                    new JDBCBinlogRecordConverter(
                            jdbcOptions.getTable(),
                            fieldNames,
                            fieldTypes,
                            connectionParam,
                            connectionParam.isCdcMode(),
                            nullValues);
            splitReader =
                    new HologresJDBCBinlogShardSplitReader(
                            binlogRecordConverter,
                            connectionParam,
                            jdbcOptions,
                            fieldNames,
                            fieldTypes,
                            sourceReaderContext,
                            filterPredicate,
                            limit);
        } else if (SDKMode.HOLOHUB == connectionParam.getSDKMode()) {
            // Checked before any HoloHub client is created, so an unsupported timestamp setting
            // fails reader creation with no network call.
            if (!connectionParam.isTimestampConvertingLegacy()) {
                throw new ValidationException(
                        "Hologres holohub binlog table only supports legacy timestamp convertion");
            }
            // Writes the resolved endpoint into the source's own jdbcOptions object, so the client
            // provider on the next statement and the split reader below both see it.
            jdbcOptions.setHolohubEndpoint(JDBCUtils.getHolohubEndpoint(jdbcOptions));

            // Topic lookup uses the database and the binlog table name through RetryUtil, and the
            // result is passed to the converter.
            GetTopicResult getTopicResult =
                    RetryUtil.getTopicWithRetry(
                            HolohubClientProvider.newHolohubClientProvider(jdbcOptions).getClient(),
                            jdbcOptions.getDatabase(),
                            jdbcOptions.getBinlogTableName());

            // Unlike the JDBC converter, this one takes both the legacy TypeInformation array and
            // the DataType array, plus the topic metadata.
            HoloHubBinlogRecordConverter binlogRecordConverter =
                    new HoloHubBinlogRecordConverter(
                            jdbcOptions.getTable(),
                            this.fieldNames,
                            this.fieldTypeInfos,
                            this.fieldTypes,
                            connectionParam,
                            getTopicResult,
                            connectionParam.isCdcMode(),
                            nullValues);
            splitReader =
                    new HologresHoloHubBinlogShardSplitReader<>(
                            binlogRecordConverter,
                            connectionParam,
                            jdbcOptions,
                            this.fieldNames,
                            this.fieldTypes,
                            sourceReaderContext,
                            filterPredicate,
                            limit);

        } else {
            // Any SDK mode that is neither JDBC, JDBC_FIXED nor HOLOHUB reaches this branch, and
            // it has the same timestamp requirement as HoloHub.
            if (!connectionParam.isTimestampConvertingLegacy()) {
                throw new ValidationException(
                        "Hologres bhclient binlog table only supports legacy timestamp convertion");
            }
            // The converter gets a copy of fieldNames, so writing to its own array cannot change
            // the fieldNames passed to the split reader below.
            BhclientBinlogRecordConverter binlogRecordConverter =
                    new BhclientBinlogRecordConverter(
                            jdbcOptions.getTable(),
                            Arrays.copyOf(fieldNames, fieldNames.length),
                            connectionParam,
                            connectionParam.isCdcMode(),
                            nullValues);
            // Field names come from the converter and go to the split reader alongside the table's
            // own fieldNames and sqlTableName.
            String[] blinkTableFields = binlogRecordConverter.getBlinkTableFields();
            splitReader =
                    new HologresBhclientBinlogShardSplitReader<RowData>(
                            binlogRecordConverter,
                            connectionParam,
                            jdbcOptions,
                            fieldNames,
                            fieldTypes,
                            sqlTableName,
                            blinkTableFields,
                            sourceReaderContext,
                            filterPredicate,
                            limit);
        }
        // The same assembly is used for every path; only the split reader differs, while queue,
        // emitter, properties and context are passed unchanged.
        return new HologresBinlogSourceReader(
                elementsQueue,
                splitReader,
                recordEmitter,
                this.tableProperties,
                sourceReaderContext);
    }
}
