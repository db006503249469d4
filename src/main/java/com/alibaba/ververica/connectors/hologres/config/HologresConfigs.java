/*
 * Declares the connection, table and sink options of the connector as Flink ConfigOptions, and
 * getAllOption collects them into one set. Several keys are written in camel case and lowercased
 * when built, so only the lowercase form is the key that is matched.
 */
package com.alibaba.ververica.connectors.hologres.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.table.factories.FactoryUtil;

/** Connection and sink options of the Hologres connector. */
public class HologresConfigs {

    /**
     * Endpoint, database, table, user and password have no default, so each one is null when not
     * set.
     */
    public static final ConfigOption<String> ENDPOINT =
            ConfigOptions.key("endpoint").stringType().noDefaultValue()
                    .withDescription("Host and port of the Hologres server.");

    public static final ConfigOption<String> DATABASE =
            ConfigOptions.key("dbname").stringType().noDefaultValue();

    public static final ConfigOption<String> TABLE =
            ConfigOptions.key("tablename").stringType().noDefaultValue();

    public static final ConfigOption<String> USERNAME =
            ConfigOptions.key("username").stringType().noDefaultValue();

    public static final ConfigOption<String> PASSWORD =
            ConfigOptions.key("password").stringType().noDefaultValue();

    /**
     * The key is "sdkmode"; the value is kept as a string here and turned into an SDKMode
     * elsewhere.
     */
    public static final ConfigOption<String> SDK_MODE =
            ConfigOptions.key("sdkMode".toLowerCase())
                    .stringType()
                    .noDefaultValue()
                    .withDescription(
                            "jdbc, jdbc_copy or jdbc_fixed; for the binlog source also holohub or bhclient.");

    /**
     * Only a string here; whatever reads it must parse it in the given format.
     */
    public static final ConfigOption<String> BINLOG_START_TIME =
            ConfigOptions.key("startTime".toLowerCase())
                    .stringType()
                    .noDefaultValue()
                    .withDescription(
                            "Where binlogStartupMode 'timestamp' starts reading, as yyyy-MM-dd HH:mm:ss in the job's time zone.");

    /**
     * Reuses Flink's shared "sink.parallelism" option instead of declaring a Hologres key.
     */
    public static final ConfigOption<Integer> SINK_PARALLELISM = FactoryUtil.SINK_PARALLELISM;

    /**
     * Values are parsed by enum constant name, and CHANGELOG_STANDARD applies when the option is
     * absent.
     */
    public static final ConfigOption<DeleteStrategy> DELETE_STRATEGY =
            ConfigOptions.key("deleteStrategy".toLowerCase())
                    .enumType(DeleteStrategy.class)
                    .defaultValue(DeleteStrategy.CHANGELOG_STANDARD);

    public static final ConfigOption<Boolean> ENABLE_TYPE_NORMALIZATION =
            ConfigOptions.key("enableTypeNormalization".toLowerCase())
                    .booleanType()
                    .defaultValue(false)
                    .withDescription(
                            "Whether schema evolution widens types as Hologres columns allow.");

    public static final ConfigOption<Boolean> ENABLE_PARTIAL_INSERT =
            ConfigOptions.key("enablePartialInsert".toLowerCase())
                    .booleanType()
                    .defaultValue(false)
                    .withDescription("Whether the sink writes only the columns that INSERT names.");

    /**
     * With the defaults, the sink writes when 256 records are buffered or 10000 ms have passed,
     * whichever these two options trigger first.
     */
    public static final ConfigOption<Integer> JDBC_WRITE_BATCH_SIZE =
            ConfigOptions.key("jdbcWriteBatchSize".toLowerCase())
                    .intType()
                    .defaultValue(256)
                    .withDescription("Records the sink buffers before it writes them.");

    public static final ConfigOption<Long> JDBC_WRITE_FLUSH_INTERVAL =
            ConfigOptions.key("jdbcWriteFlushInterval".toLowerCase())
                    .longType()
                    .defaultValue(10000L)
                    .withDescription("Milliseconds after which the sink writes what it buffers.");

    public static final ConfigOption<Boolean> BULK_LOAD =
            ConfigOptions.key("bulkLoad".toLowerCase()).booleanType().defaultValue(false);

    /** Read from the job configuration, not from the table's options. */
    public static final ConfigOption<Boolean> TIMESTAMP_CONVERTING_LEGACY =
            ConfigOptions.key("hologres.timestamp-converting.legacy")
                    .booleanType()
                    .defaultValue(false)
                    .withDescription(
                            "Whether timestamps are converted as epoch milliseconds, as the holohub and bhclient binlog readers need.");

    /**
     * Builds a new set on each call with all 15 options declared above; an option added to the
     * class is left out of this set until it is listed here.
     */
    public static Set<ConfigOption<?>> getAllOption() {
        return new HashSet<>(
                Arrays.asList(
                        ENDPOINT,
                        DATABASE,
                        TABLE,
                        USERNAME,
                        PASSWORD,
                        SDK_MODE,
                        BINLOG_START_TIME,
                        SINK_PARALLELISM,
                        DELETE_STRATEGY,
                        ENABLE_TYPE_NORMALIZATION,
                        ENABLE_PARTIAL_INSERT,
                        JDBC_WRITE_BATCH_SIZE,
                        JDBC_WRITE_FLUSH_INTERVAL,
                        BULK_LOAD,
                        TIMESTAMP_CONVERTING_LEGACY));
    }
}
