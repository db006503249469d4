/*
 * Declares the Flink config options for the binlog reader that uses the blackhole client. Each key
 * is written in camel case and lowercased through toLowerCase, so "bhclientReaderQueue" is looked
 * up as "bhclientreaderqueue". Options with a V0 suffix carry a description saying the code no
 * longer uses them and that they are kept for property version 0. The remaining options hold
 * thread pool, reader queue, reader batch and writer batch sizes, with integer defaults.
 */
package com.alibaba.ververica.connectors.hologres.bhclient;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/**
 * Config options of the Hologres binlog reader using the blackhole client sdk.
 */
@Deprecated
public class HologresBhclientConfigs {

    /** @deprecated Timeout parameter is not supported any more. */
    public static final ConfigOption<Integer> OPTIONAL_BHCLIENT_ASYNC_TIMEOUT_V0 =
            ConfigOptions.key("bhclientAsyncTimeout".toLowerCase())
                    .intType()
                    .defaultValue(600000)
                    .withDescription(
                            "This option is no longer used in code, thus is reserved only in property-version 0 for compatibility.");

    /** @deprecated Timeout parameter is not supported any more. */
    public static final ConfigOption<Integer> OPTIONAL_BHCLIENT_TIMEOUT_V0 =
            ConfigOptions.key("bhclientTimeout".toLowerCase())
                    .intType()
                    .defaultValue(90000)
                    .withDescription(
                            "This option is no longer used in code, thus is reserved only in property-version 0 for compatibility.");

    /**
     * Thread pool size under the key "bhclientthreadpool", 4 by default; it has no description,
     * unlike the V0 options.
     */
    public static final ConfigOption<Integer> OPTIONAL_BHCLIENT_THREAD_POOL =
            ConfigOptions.key("bhclientThreadPool".toLowerCase()).intType().defaultValue(4);

    /** Pre-read queue size of the binlog reader. */
    public static final ConfigOption<Integer> OPTIONAL_BHCLIENT_READER_QUEUE =
            ConfigOptions.key("bhclientReaderQueue".toLowerCase()).intType().defaultValue(10);

    /**
     * Reader batch size under the key "bhclientreaderbatch", 1024 by default; unlike the reader
     * queue option above it has no doc comment.
     */
    public static final ConfigOption<Integer> OPTIONAL_BHCLIENT_READER_BATCH_SIZE =
            ConfigOptions.key("bhclientReaderBatch".toLowerCase()).intType().defaultValue(1024);

    /**
     * @deprecated No longer used, kept only for property-version 0 compatibility.
     */
    public static final ConfigOption<Boolean> OPTIONAL_SUPPORT_COLUMN_STORAGE_FORMAT_V0 =
            ConfigOptions.key("supportColumnStorageFormat".toLowerCase())
                    .booleanType()
                    .defaultValue(false)
                    .withDescription(
                            "This option is no longer used in code, thus is reserved only in property-version 0 for compatibility.");

    /**
     * @deprecated No longer used, kept only for property-version 0 compatibility.
     */
    public static final ConfigOption<Integer> OPTIONAL_BHCLIENT_ASYNC_QUEUE_V0 =
            ConfigOptions.key("bhclientAsyncQueue".toLowerCase())
                    .intType()
                    .defaultValue(2048)
                    .withDescription(
                            "This option is no longer used in code, thus is reserved only in property-version 0 for compatibility.");

    /**
     * The key text is "bhclientWriterBatch" while the constant is named WRITE_BATCH_SIZE; after
     * lowercasing it is read as "bhclientwriterbatch", with a default of 2.
     */
    public static final ConfigOption<Integer> OPTIONAL_BHCLIENT_WRITE_BATCH_SIZE =
            ConfigOptions.key("bhclientWriterBatch".toLowerCase()).intType().defaultValue(2);

    /**
     * @deprecated No longer used, kept only for property-version 0 compatibility.
     */
    public static final ConfigOption<Boolean> OPTIONAL_BHCLIENT_IGNORE_DELETE_BINLOG_V0 =
            ConfigOptions.key("bhclientIgnoreDelete".toLowerCase())
                    .booleanType()
                    .defaultValue(false)
                    .withDescription(
                            "This option is no longer used in code, thus is reserved only in property-version 0 for compatibility.");

    /**
     * @deprecated No longer used, kept only for property-version 0 compatibility.
     */
    public static final ConfigOption<Boolean> OPTIONAL_BHCLIENT_IGNORE_BEFORE_UPDATE_V0 =
            ConfigOptions.key("bhclientIgnoreBeforeUpdate".toLowerCase())
                    .booleanType()
                    .defaultValue(false)
                    .withDescription(
                            "This option is no longer used in code, thus is reserved only in property-version 0 for compatibility.");
}
