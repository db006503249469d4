/*
 * Collects the settings of a Hologres source or sink once, at construction, from the table's
 * options and the job's configuration. Only the legacy timestamp switch is read from the job
 * configuration; the rest come from the table's options. It is Serializable so it can travel with
 * the source or sink, and every field it holds must stay serializable. sdkMode, the binlog slot
 * name and createMissingPartTable can still be changed through setters after construction. Such a
 * change only reaches copies serialized after it.
 */
package com.alibaba.ververica.connectors.hologres.config;

import com.alibaba.ververica.connectors.hologres.bhclient.HologresBhclientConfigs;
import com.alibaba.ververica.connectors.hologres.binlog.HologresBinlogConfigs;
import com.alibaba.ververica.connectors.hologres.binlog.StartupMode;
import com.alibaba.ververica.connectors.hologres.utils.HoloBinlogUtil;
import com.alibaba.ververica.connectors.hologres.utils.HologresUtils;
import com.alibaba.ververica.connectors.hologres.utils.JDBCUtils;

import java.io.Serializable;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.factories.FactoryUtil;

/**
 * The settings of a Hologres source or sink, read from the table's options and the job's
 * configuration.
 */
public class HologresConnectionParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Endpoint, database, user and password are not stored twice; their getters below read them
     * from this object.
     */
    private final JDBCOptions jdbcOptions;
    private SDKMode sdkMode;
    private String jdbcBinlogSlotName;
    private final boolean timestampConvertingLegacy;
    private final boolean binlog;
    private final boolean cdcMode;
    private final boolean upsertSource;
    private final StartupMode binlogStartupMode;
    private final int binlogBatchReadSize;
    private final int binlogRequestTimeoutMs;
    private final int binlogMaxRetryTimes;
    private final int binlogRetryIntervalMs;
    private final int bhclientReaderQueue;
    private final int bhclientReaderBatch;
    private final int bhclientThreadPool;
    private final int bhclientWriterBatch;
    private final boolean enableTypeNormalization;
    private final boolean enablePartialInsert;
    private final DeleteStrategy deleteStrategy;
    private final boolean bulkLoad;
    private final int jdbcWriteBatchSize;
    private final long jdbcWriteFlushInterval;
    /**
     * Not set by the constructor, so it stays false until setCreateMissingPartTable is called.
     */
    private boolean createMissingPartTable;

    public HologresConnectionParam(ReadableConfig tableProperties, ReadableConfig configuration) {
        this.jdbcOptions = JDBCUtils.getJDBCOptions(tableProperties);
        // Can be replaced later through setSDKMode.
        this.sdkMode = HologresUtils.getSDKMode(tableProperties);
        this.jdbcBinlogSlotName = tableProperties.get(HologresBinlogConfigs.JDBC_BINLOG_SLOT_NAME);
        this.timestampConvertingLegacy =
                configuration.get(HologresConfigs.TIMESTAMP_CONVERTING_LEGACY);
        // property-version 0 keeps the old defaults of the options that share a key.
        boolean v0 = tableProperties.get(FactoryUtil.PROPERTY_VERSION) == 0;
        // FactoryUtil.PROPERTY_VERSION defaults to 1, so the V0 options are only used when a table
        // sets property-version to 0 explicitly.
        this.binlog =
                tableProperties.get(
                        v0
                                ? HologresBinlogConfigs.OPTIONAL_BINLOG_V0
                                : HologresBinlogConfigs.OPTIONAL_BINLOG);
        this.cdcMode =
                tableProperties.get(
                        v0
                                ? HologresBinlogConfigs.BINLOG_CDC_MODE_V0
                                : HologresBinlogConfigs.BINLOG_CDC_MODE);
        // The option's string is turned into a StartupMode by HoloBinlogUtil.getStartupMode, so
        // any failure on an unknown value happens here, at construction.
        this.binlogStartupMode =
                HoloBinlogUtil.getStartupMode(
                        tableProperties.get(
                                v0
                                        ? HologresBinlogConfigs.BINLOG_STARTUP_MODE_V0
                                        : HologresBinlogConfigs.BINLOG_STARTUP_MODE));
        // Unlike the three options above, this one has a single key whatever the property version.
        this.upsertSource = tableProperties.get(HologresBinlogConfigs.BINLOG_UPSERT_CHANGELOG_MODE);
        this.binlogBatchReadSize =
                tableProperties.get(HologresBinlogConfigs.BINLOG_BATCH_READ_SIZE);
        this.binlogRequestTimeoutMs =
                tableProperties.get(HologresBinlogConfigs.BINLOG_REQUEST_TIMEOUT);
        this.binlogMaxRetryTimes =
                tableProperties.get(HologresBinlogConfigs.BINLOG_MAX_RETRY_TIMES);
        this.binlogRetryIntervalMs =
                tableProperties.get(HologresBinlogConfigs.BINLOG_RETRY_INTERVAL_MS);
        this.bhclientReaderQueue =
                tableProperties.get(HologresBhclientConfigs.OPTIONAL_BHCLIENT_READER_QUEUE);
        this.bhclientReaderBatch =
                tableProperties.get(HologresBhclientConfigs.OPTIONAL_BHCLIENT_READER_BATCH_SIZE);
        this.bhclientThreadPool =
                tableProperties.get(HologresBhclientConfigs.OPTIONAL_BHCLIENT_THREAD_POOL);
        this.bhclientWriterBatch =
                tableProperties.get(HologresBhclientConfigs.OPTIONAL_BHCLIENT_WRITE_BATCH_SIZE);
        this.enableTypeNormalization =
                tableProperties.get(HologresConfigs.ENABLE_TYPE_NORMALIZATION);
        this.enablePartialInsert = tableProperties.get(HologresConfigs.ENABLE_PARTIAL_INSERT);
        this.deleteStrategy = tableProperties.get(HologresConfigs.DELETE_STRATEGY);
        this.bulkLoad = tableProperties.get(HologresConfigs.BULK_LOAD);
        this.jdbcWriteBatchSize = tableProperties.get(HologresConfigs.JDBC_WRITE_BATCH_SIZE);
        // The values are stored as read; this constructor checks no ranges.
        this.jdbcWriteFlushInterval =
                tableProperties.get(HologresConfigs.JDBC_WRITE_FLUSH_INTERVAL);
    }

    public JDBCOptions getJdbcOptions() {
        return jdbcOptions;
    }

    /**
     * These four getters read through jdbcOptions, so they return whatever it holds.
     */
    public String getUsername() {
        return jdbcOptions.getUsername();
    }

    public String getPassword() {
        return jdbcOptions.getPassword();
    }

    public String getDatabase() {
        return jdbcOptions.getDatabase();
    }

    public String getEndpoint() {
        return jdbcOptions.getEndpoint();
    }

    public SDKMode getSDKMode() {
        return sdkMode;
    }

    /**
     * Not final, so a change made after the object was serialized only affects the instance it was
     * made on.
     */
    public void setSDKMode(SDKMode sdkMode) {
        this.sdkMode = sdkMode;
    }

    public String getJdbcBinlogSlotName() {
        return jdbcBinlogSlotName;
    }

    /**
     * Can replace the slot name read from the table's options at construction.
     */
    public void setJdbcBinlogSlotName(String jdbcBinlogSlotName) {
        this.jdbcBinlogSlotName = jdbcBinlogSlotName;
    }

    /**
     * True means timestamps are converted as epoch milliseconds, the form the holohub and bhclient
     * binlog readers need.
     */
    public boolean isTimestampConvertingLegacy() {
        return timestampConvertingLegacy;
    }

    public boolean isBinlog() {
        return binlog;
    }

    public boolean isCdcMode() {
        return cdcMode;
    }

    public boolean isUpsertSource() {
        return upsertSource;
    }

    public StartupMode getBinlogStartupMode() {
        return binlogStartupMode;
    }

    public int getBinlogBatchReadSize() {
        return binlogBatchReadSize;
    }

    public int getBinlogRequestTimeoutMs() {
        return binlogRequestTimeoutMs;
    }

    public int getBinlogMaxRetryTimes() {
        return binlogMaxRetryTimes;
    }

    public int getBinlogRetryIntervalMs() {
        return binlogRetryIntervalMs;
    }

    public int getBhclientReaderQueue() {
        return bhclientReaderQueue;
    }

    public int getBhclientReaderBatch() {
        return bhclientReaderBatch;
    }

    public int getBhclientThreadPool() {
        return bhclientThreadPool;
    }

    public int getBhclientWriterBatch() {
        return bhclientWriterBatch;
    }

    public boolean isEnableTypeNormalization() {
        return enableTypeNormalization;
    }

    public boolean isEnablePartialInsert() {
        return enablePartialInsert;
    }

    public DeleteStrategy getDeleteStrategy() {
        return deleteStrategy;
    }

    public boolean isBulkLoad() {
        return bulkLoad;
    }

    public int getJdbcWriteBatchSize() {
        return jdbcWriteBatchSize;
    }

    public long getJdbcWriteFlushInterval() {
        return jdbcWriteFlushInterval;
    }

    public boolean isCreateMissingPartTable() {
        return createMissingPartTable;
    }

    /**
     * The only way this flag becomes true, since no option read by the constructor sets it.
     */
    public void setCreateMissingPartTable(boolean createMissingPartTable) {
        this.createMissingPartTable = createMissingPartTable;
    }
}
