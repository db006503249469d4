/*
 * Declares the Flink ConfigOption constants that control the binlog source: whether binlog is
 * read, retry count and interval, batch read size, request timeout, JDBC slot name, CDC and upsert
 * changelog modes, and startup mode. Three keys ("binlog", "cdcmode", "binlogstartupmode") are
 * each declared twice, once for property-version 0 and once from property-version 1. The two
 * declarations share the key and differ only in default and description, so the caller must pick
 * the constant that matches the table's property version. Every key is lower-cased once when the
 * class loads, so "binlogRetryIntervalMs" is stored as "binlogretryintervalms".
 */
package com.alibaba.ververica.connectors.hologres.binlog;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** The Configs For Binlog. */
public class HologresBinlogConfigs {
    // Kept for property-version 0.
    public static final ConfigOption<Boolean> OPTIONAL_BINLOG_V0 =
            ConfigOptions.key("binlog".toLowerCase())
                    .booleanType()
                    .defaultValue(false)
                    .withDescription(
                            "Whether to consume Binlog data. This option is used only in property-version 0.");

    /**
     * Same key as OPTIONAL_BINLOG_V0, but the default flips to true, so from property-version 1
     * the binlog is read unless the user turns it off.
     */
    public static final ConfigOption<Boolean> OPTIONAL_BINLOG =
            ConfigOptions.key("binlog".toLowerCase())
                    .booleanType()
                    .defaultValue(true)
                    .withDescription(
                            "Whether to consume Binlog data. This option starts to be used from property-version 1.");

    /**
     * Integer option with default 10 and no description attached.
     */
    public static final ConfigOption<Integer> BINLOG_MAX_RETRY_TIMES =
            ConfigOptions.key("binlogMaxRetryTimes".toLowerCase()).intType().defaultValue(10);

    /**
     * The key's "Ms" suffix marks the 1000 default as one second.
     */
    public static final ConfigOption<Integer> BINLOG_RETRY_INTERVAL_MS =
            ConfigOptions.key("binlogRetryIntervalMs".toLowerCase()).intType().defaultValue(1000);

    /**
     * Integer option with default 100 and no description attached.
     */
    public static final ConfigOption<Integer> BINLOG_BATCH_READ_SIZE =
            ConfigOptions.key("binlogBatchReadSize".toLowerCase()).intType().defaultValue(100);

    /**
     * Unlike the constant name, the key carries an "Ms" suffix, so its 60000 default reads as one
     * minute.
     */
    public static final ConfigOption<Integer> BINLOG_REQUEST_TIMEOUT =
            ConfigOptions.key("binlogRequestTimeoutMs".toLowerCase())
                    .intType()
                    .defaultValue(60000);

    /**
     * Declared with noDefaultValue, so reading it from a Configuration where it was never set
     * yields null rather than a string.
     */
    public static final ConfigOption<String> JDBC_BINLOG_SLOT_NAME =
            ConfigOptions.key("jdbcBinlogSlotName".toLowerCase()).stringType().noDefaultValue();

    // Kept for property-version 0.
    public static final ConfigOption<Boolean> BINLOG_CDC_MODE_V0 =
            ConfigOptions.key("cdcMode".toLowerCase())
                    .booleanType()
                    .defaultValue(false)
                    .withDescription(
                            "Whether to use CDC mode to read Binlog data. "
                                    + "If set to true, binlog will be read as +I (insert), -U (update before), +U (update after), and +D (delete). "
                                    + "Otherwise, all binlogs will be treated as +I (insert). "
                                    + "This option is used only in property-version 0.");

    /**
     * Same "cdcmode" key as the V0 option; here the default is true.
     */
    public static final ConfigOption<Boolean> BINLOG_CDC_MODE =
            ConfigOptions.key("cdcMode".toLowerCase())
                    .booleanType()
                    .defaultValue(true)
                    .withDescription(
                            "Whether to use CDC mode to read Binlog data. "
                                    + "If set to true, binlog will be read as +I (insert), -U (update before), +U (update after), and +D (delete). "
                                    + "Otherwise, all binlogs will be treated as +I (insert). "
                                    + "This option starts to be used from property-version 1.");

    /**
     * The key "upsertsource" does not follow the constant's name, so users must write
     * "upsertSource" (matched in lower case) to set it.
     */
    public static final ConfigOption<Boolean> BINLOG_UPSERT_CHANGELOG_MODE =
            ConfigOptions.key("upsertSource".toLowerCase()).booleanType().defaultValue(false);

    // Kept for property-version 0.
    public static final ConfigOption<String> BINLOG_STARTUP_MODE_V0 =
            ConfigOptions.key("binlogStartupMode".toLowerCase())
                    .stringType()
                    .defaultValue("earliestOffset")
                    .withDescription(
                            "Binlog data consumption mode. If set initial, consume data in full first, then starts consuming incrementally from the Binlog. "
                                    + "If set earliestOffset (default value): consume from the earliest Binlog. "
                                    + "If set timestamp: begin consuming Binlog from the specified startTime. "
                                    + "This option is used only in property-version 0.");

    /**
     * Shares the key with BINLOG_STARTUP_MODE_V0, but the default moves from "earliestOffset" to
     * "initial".
     */
    public static final ConfigOption<String> BINLOG_STARTUP_MODE =
            ConfigOptions.key("binlogStartupMode".toLowerCase())
                    .stringType()
                    .defaultValue("initial")
                    .withDescription(
                            "Binlog data consumption mode. If set initial, consume data in full first, then starts consuming incrementally from the Binlog. "
                                    + "If set earliestOffset (default value): consume from the earliest Binlog. "
                                    + "If set timestamp: begin consuming Binlog from the specified startTime. "
                                    + "This option starts to be used from property-version 1.");
}
