/*
 * Holds the binlog metadata column names, indices and event codes, and decides how a binlog source
 * reads a table. chooseBestBinlogSDKMode reads the server version and the configured mode, then
 * writes the chosen mode and slot name back into the given connection parameters. For 2.0.x
 * servers it probes, in order, a slot-less replication stream and then a stream on a configured or
 * default slot, and otherwise falls back by environment. getOrCreateDefaultSlotForJDBCBinlog
 * creates the publication and slot that these probes and older servers rely on.
 * getCurrentShardIdToMaxLsn reads the latest binlog position of each shard.
 */
package com.alibaba.ververica.connectors.hologres.utils;

import com.alibaba.hologres.client.model.HoloVersion;
import com.alibaba.hologres.client.model.TableName;
import com.alibaba.hologres.org.postgresql.PGConnection;
import com.alibaba.hologres.org.postgresql.PGProperty;
import com.alibaba.hologres.org.postgresql.replication.PGReplicationStream;
import com.alibaba.ververica.connectors.hologres.binlog.StartupMode;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;
import com.alibaba.ververica.connectors.hologres.config.SDKMode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hologres binlog Utility. */
public final class HoloBinlogUtil {

    private static final transient Logger LOG = LoggerFactory.getLogger(HoloBinlogUtil.class);

    public static final int BINLOG_EVENT_INSERT_VALUE = 5;

    public static final int BINLOG_EVENT_DELETE_VALUE = 2;

    public static final int BINLOG_EVENT_BEFORE_UPDATE_VALUE = 3;

    public static final int BINLOG_EVENT_AFTER_UPDATE_VALUE = 7;

    public static final String BINLOG_TOPIC_SUFFIX = "_holobinlog";

    public static final String BINLOG_LSN_COLUMN_NAME = "hg_binlog_lsn";

    public static final String BINLOG_EVENT_TYPE_COLUMN_NAME = "hg_binlog_event_type";

    public static final String BINLOG_TIMESTAMP_COLUMN_NAME = "hg_binlog_timestamp_us";

    /**
     * Name the native client uses for the timestamp column instead of hg_binlog_timestamp_us;
     * getBinlogMetaDataIndex does not recognise it.
     */
    public static final String BINLOG_TIMESTAMP_COLUMN_NAME_FOR_BHCLIENT = "hg_timestamp_us";

    /**
     * Positions of the metadata columns, in the same order as BINLOG_METADATA_COLUMNS_FOR_BHCLIENT
     * lists them.
     */
    public static final int BINLOG_LSN_COLUMN_INDEX = 0;

    public static final int BINLOG_EVENT_TYPE_COLUMN_INDEX = 1;

    public static final int BINLOG_TIMESTAMP_COLUMN_INDEX = 2;

    public static final String[] BINLOG_METADATA_COLUMNS_FOR_BHCLIENT = {
        BINLOG_LSN_COLUMN_NAME,
        BINLOG_EVENT_TYPE_COLUMN_NAME,
        BINLOG_TIMESTAMP_COLUMN_NAME_FOR_BHCLIENT
    };

    /**
     * Format templates filled with the output of formatString, so one table name always maps to
     * the same publication and slot names.
     */
    public static final String DEFAULT_PUB_NAME = "publication_for_table_%s_used_by_flink";

    public static final String DEFAULT_SLOT_NAME = "slot_for_table_%s_used_by_flink";

    /**
     * Returns -1 for any name other than the three JDBC metadata column names, including the
     * native client's hg_timestamp_us.
     */
    public static int getBinlogMetaDataIndex(String columnName) {
        switch (columnName) {
            case BINLOG_LSN_COLUMN_NAME:
                return BINLOG_LSN_COLUMN_INDEX;
            case BINLOG_EVENT_TYPE_COLUMN_NAME:
                return BINLOG_EVENT_TYPE_COLUMN_INDEX;
            case BINLOG_TIMESTAMP_COLUMN_NAME:
                return BINLOG_TIMESTAMP_COLUMN_INDEX;
            default:
                return -1;
        }
    }

    /**
     * Matching ignores case, so "EarliestOffset" and "EARLIESTOFFSET" both give EARLIEST_OFFSET. A
     * null name throws NullPointerException, and an unknown name throws a ValidationException that
     * shows the lowercased text.
     */
    public static StartupMode getStartupMode(String modeName) {
        String mode = modeName.toLowerCase();
        switch (mode) {
            case "initial":
                return StartupMode.INITIAL;
            case "earliestoffset":
                return StartupMode.EARLIEST_OFFSET;
            case "timestamp":
                return StartupMode.TIMESTAMP;
            default:
                throw new ValidationException("Could not recognize startup mode " + mode);
        }
    }

    /**
     * Best effort: one prepared statement is re-bound for each shard, and column 2 of the first
     * result row is stored as that shard's latest LSN. Shards with no row are left out of the map.
     * An SQLException is logged and ends the loop, and whatever was collected is returned,
     * possibly an empty map. Shard ids must be decimal strings, otherwise parseInt throws.
     */
    public static Map<String, Long> getCurrentShardIdToMaxLsn(
            JDBCOptions options, String[] shardIds) {
        Map<String, Long> shardIdToMaxLsn = new HashMap<>(shardIds.length);
        try (Connection connection = JDBCUtils.createConnection(options)) {
            try (PreparedStatement ps =
                    connection.prepareStatement("select * from hg_get_binlog_cursor(?,'LATEST',?);")) {
                for (String shardId : shardIds) {
                    ps.setString(1, options.getTable());
                    ps.setInt(2, Integer.parseInt(shardId));
                    try (ResultSet resultSet = ps.executeQuery()) {
                        if (resultSet.next()) {
                            shardIdToMaxLsn.put(shardId, resultSet.getLong(2));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            LOG.warn("get shard id to max lsn use hg_get_binlog_cursor failed", e);
        }

        return shardIdToMaxLsn;
    }

    /**
     * Runs setup in a fixed order: enable the binlog extension, drop a same-named publication that
     * covers no table, create the publication, then create the slot on it, because the slot call
     * names the publication. "Already exists" errors for the publication or the slot are
     * tolerated, so repeated calls return the same slot name. Any other SQL failure becomes a
     * RuntimeException.
     */
    public static String getOrCreateDefaultSlotForJDBCBinlog(JDBCOptions options) {
        String pubName = String.format(DEFAULT_PUB_NAME, formatString(options.getTable()));
        String slotName = String.format(DEFAULT_SLOT_NAME, formatString(options.getTable()));

        try (Connection connection = JDBCUtils.createConnection(options);
                Statement statement = connection.createStatement()) {
            statement.execute("create extension if not exists hg_binlog;");
            // Failures of this cleanup are swallowed, and setup goes on to create the publication.
            try {
                ResultSet rs =
                        statement.executeQuery(
                                String.format(
                                        "select * from pg_publication where "
                                                + "pubname not in (select pubname from pg_publication_tables) and pubname='%s';",
                                        pubName));
                if (rs.next()) {
                    // a publication without any table may be left over from before the table
                    // was re-created, so drop it
                    LOG.warn(
                            "drop the publication \"{}\" because it may be the remaining publication before table re create.",
                            pubName);
                    statement.execute(String.format("drop publication \"%s\";", pubName));
                }
            } catch (SQLException ignored) {
                // do nothing
            }

            try {
                // The publication covers the table's fully qualified name, while the publication
                // name itself comes from formatString.
                TableName tableName = TableName.valueOf(options.getTable());
                statement.execute(
                        String.format(
                                "create publication \"%s\" for table %s;",
                                pubName, tableName.getFullName()));
                LOG.info(
                        "create a default publication \"{}\" for table \"{}\" by user \"{}\" because not set jdbcSlotName.",
                        pubName,
                        options.getTable(),
                        options.getUsername());

            } catch (SQLException e) {
                if (!e.getMessage()
                        .contains(String.format("publication \"%s\" already exists", pubName))) {
                    throw new RuntimeException(e);
                }
            }

            try {
                statement.execute(
                        String.format(
                                "call hg_create_logical_replication_slot('%s', 'hgoutput', '%s');",
                                slotName, pubName));
                LOG.info(
                        "create a default replication slot \"{}\" for table \"{}\" by user \"{}\" because not set jdbcSlotName.",
                        slotName,
                        options.getTable(),
                        options.getUsername());
            } catch (SQLException e) {
                if (!e.getMessage().contains(String.format("slot %s already exists", slotName))) {
                    throw new RuntimeException(e);
                }
            }
            return slotName;
        } catch (SQLException e) {
            throw new RuntimeException("get or create default slot for JDBC binlog failed", e);
        }
    }

    /**
     * Lowercases the unquoted name, turns every character other than letters, digits and
     * underscore into "_", then appends a non-negative hash of the original text to tell apart
     * names that sanitize alike. E.g. an unquoted "public.My-Table" becomes "public_my_table"
     * followed by Objects.hash of the name (31 plus its hashCode) with the sign bit masked off.
     */
    public static String formatString(String tableName) {
        return HologresUtils.removeQuotes(tableName).replaceAll("[^a-zA-Z0-9_]", "_").toLowerCase()
                + (Objects.hash(tableName) & 0x7FFFFFFF);
    }

    /**
     * choose best binlog source mode according to the hologres version and the configured sdk mode.
     * 1. hologres version >= 2.1.27: JDBC or BHCLIENT if configured, otherwise JDBC_FIXED
     * 2. 2.1.0 <= hologres version < 2.1.27: BHCLIENT or JDBC_FIXED if configured, otherwise JDBC
     * 3. 2.0.0 <= hologres version < 2.1.0: BHCLIENT or HOLOHUB if configured, otherwise
     * JDBC_WITHOUT_SLOT > JDBC_WITH_SLOT > HOLOHUB in public cloud, BHCLIENT otherwise
     * 4. hologres version < 2.0.0: JDBC, BHCLIENT or HOLOHUB if configured, otherwise HOLOHUB in
     * public cloud, BHCLIENT otherwise
     *
     * @param connectionParam connectionParam
     * @param tableProperties table properties
     * @return correct binlog sdkmode
     */
    public static HologresConnectionParam chooseBestBinlogSDKMode(
            HologresConnectionParam connectionParam, ReadableConfig tableProperties) {
        // The version query and, for 2.0.x defaults, the probes below each open a real connection,
        // so this call can reach the server several times.
        JDBCOptions jdbcOptions = connectionParam.getJdbcOptions();
        HoloVersion holoVersion = JDBCUtils.getHoloVersion(jdbcOptions);
        SDKMode sdkModeFromConfig = HologresUtils.getSDKModeFromConfig(tableProperties);
        String slotNameFromConfig = connectionParam.getJdbcBinlogSlotName();
        // holoversion >= 2.1.27
        if (holoVersion.compareTo(new HoloVersion(2, 1, 27)) >= 0) {
            // From 2.1.27 on, any configured slot name is dropped, whichever mode is chosen.
            connectionParam.setJdbcBinlogSlotName(null);
            switch (sdkModeFromConfig) {
                case JDBC:
                    connectionParam.setSDKMode(SDKMode.JDBC);
                    break;
                case BHCLIENT:
                    connectionParam.setSDKMode(SDKMode.BHCLIENT);
                    break;
                default:
                    connectionParam.setSDKMode(SDKMode.JDBC_FIXED);
            }
            return connectionParam;
        }

        // holoversion >= 2.1.0
        if (holoVersion.compareTo(new HoloVersion(2, 1, 0)) >= 0) {
            // In this range the slot name from the configuration is kept unchanged.
            switch (sdkModeFromConfig) {
                case BHCLIENT:
                    connectionParam.setSDKMode(SDKMode.BHCLIENT);
                    break;
                case JDBC_FIXED:
                    connectionParam.setSDKMode(SDKMode.JDBC_FIXED);
                    break;
                default:
                    connectionParam.setSDKMode(SDKMode.JDBC);
            }
            return connectionParam;
        }

        // holoversion >= 2.0.0
        if (holoVersion.compareTo(new HoloVersion(2, 0, 0)) >= 0) {
            switch (sdkModeFromConfig) {
                case BHCLIENT:
                    connectionParam.setSDKMode(SDKMode.BHCLIENT);
                    break;
                case HOLOHUB:
                    connectionParam.setSDKMode(SDKMode.HOLOHUB);
                    break;
                default:
                    // Each probe opens a replication stream, and the first one that succeeds
                    // decides the mode. The slot-less read is tried first, so no slot is created
                    // when it works.
                    if (couldUseJdbcWithOutSlot(jdbcOptions)) {
                        connectionParam.setJdbcBinlogSlotName(null);
                        connectionParam.setSDKMode(SDKMode.JDBC);
                        return connectionParam;
                    }

                    String slotName =
                            getSlotNameIfCouldUseJdbcWithSlot(jdbcOptions, slotNameFromConfig);
                    if (Objects.nonNull(slotName)) {
                        connectionParam.setJdbcBinlogSlotName(slotName);
                        connectionParam.setSDKMode(SDKMode.JDBC);
                        return connectionParam;
                    }
                    connectionParam.setJdbcBinlogSlotName(null);
                    // jdbc binlog could not be used, so choose hologres holohub or bhclient
                    if (JDBCUtils.isPublicCloudEnv(jdbcOptions)) {
                        connectionParam.setSDKMode(SDKMode.HOLOHUB);
                    } else {
                        connectionParam.setSDKMode(SDKMode.BHCLIENT);
                    }
            }
            return connectionParam;
        }

        // holoversion < 2.0.0
        connectionParam.setJdbcBinlogSlotName(null);
        switch (sdkModeFromConfig) {
            case JDBC:
                {
                    connectionParam.setJdbcBinlogSlotName(slotNameFromConfig);
                    if (slotNameFromConfig == null) {
                        String slotName = getOrCreateDefaultSlotForJDBCBinlog(jdbcOptions);
                        connectionParam.setJdbcBinlogSlotName(slotName);
                    }
                    break;
                }
            case BHCLIENT:
                connectionParam.setSDKMode(SDKMode.BHCLIENT);
                break;
            case HOLOHUB:
                connectionParam.setSDKMode(SDKMode.HOLOHUB);
                break;
            default:
                if (JDBCUtils.isPublicCloudEnv(jdbcOptions)) {
                    connectionParam.setSDKMode(SDKMode.HOLOHUB);
                } else {
                    connectionParam.setSDKMode(SDKMode.BHCLIENT);
                }
        }

        return connectionParam;
    }

    /**
     * Check whether user could use jdbc connector's binlog without slot
     *
     * @param jdbcOptions jdbcOptions
     * @return true: could use, false: couldn't use
     */
    private static boolean couldUseJdbcWithOutSlot(JDBCOptions jdbcOptions) {
        // Replication mode "database" is needed to open a logical replication stream over this
        // JDBC connection.
        Properties properties = new Properties();
        PGProperty.USER.set(properties, jdbcOptions.getUsername());
        PGProperty.PASSWORD.set(properties, jdbcOptions.getPassword());
        PGProperty.ASSUME_MIN_SERVER_VERSION.set(properties, "9.4");
        PGProperty.REPLICATION.set(properties, "database");

        try (Connection connection =
                DriverManager.getConnection(jdbcOptions.getDbUrl(), properties)) {
            PGConnection pgConnection = connection.unwrap(PGConnection.class);
            // Names the table through slot options instead of a slot. A stream that starts is
            // closed at once by try-with-resources, since only the ability to start matters.
            try (PGReplicationStream pgReplicationStream =
                    pgConnection
                            .getReplicationAPI()
                            .replicationStream()
                            .logical()
                            .withSlotOption("table_name", jdbcOptions.getTable())
                            .withSlotOption("parallel_index", 0)
                            .withSlotOption("batch_size", "1")
                            .withSlotOption("start_lsn", "0")
                            .start()) {
            } catch (SQLException e) {
                LOG.warn(
                        "try use jdbc binlog with out slot failed because: {}.", e.getMessage());
                return false;
            }
        } catch (SQLException e) {
            // Connection and stream failures are both logged and mapped to false rather than
            // thrown.
            LOG.warn(
                    "try use jdbc binlog with out slot failed because: {}.", e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Check whether user could use jdbc connector's binlog with slot
     *
     * @param jdbcOptions jdbcOptions
     * @param slotNameFromConfig user-set slot
     * @return the slot name to use, or null if jdbc binlog with slot could not be used
     */
    private static String getSlotNameIfCouldUseJdbcWithSlot(
            JDBCOptions jdbcOptions, String slotNameFromConfig) {
        // A configured slot name is used as is. Only without one is the default publication and
        // slot created, and a failure there returns null.
        String slotName = slotNameFromConfig;
        if (slotNameFromConfig == null) {
            try {
                slotName = getOrCreateDefaultSlotForJDBCBinlog(jdbcOptions);
                LOG.warn(
                        "User has not set the the option of \"jdbcBinlogSlotName\", will use the default slot named {}.",
                        slotName);
            } catch (Exception e) {
                LOG.warn(
                        "try use jdbc binlog with slot failed because create default slot failed, message: {}",
                        e.getMessage());
                return null;
            }
        }

        Properties properties = new Properties();
        PGProperty.USER.set(properties, jdbcOptions.getUsername());
        PGProperty.PASSWORD.set(properties, jdbcOptions.getPassword());
        PGProperty.ASSUME_MIN_SERVER_VERSION.set(properties, "9.4");
        PGProperty.REPLICATION.set(properties, "database");

        try (Connection connection =
                DriverManager.getConnection(jdbcOptions.getDbUrl(), properties)) {
            PGConnection pgConnection = connection.unwrap(PGConnection.class);
            // Starting a stream from LSN 0 on the slot shows that it exists and can be read. The
            // stream is closed again before the name is returned.
            try (PGReplicationStream pgReplicationStream =
                    pgConnection
                            .getReplicationAPI()
                            .replicationStream()
                            .logical()
                            .withSlotName(slotName)
                            .withSlotOption("parallel_index", 0)
                            .withSlotOption("batch_size", "1")
                            .withSlotOption("start_lsn", "0")
                            .start()) {
                return slotName;
            } catch (SQLException e) {
                LOG.warn("try use jdbc binlog with slot failed because: {}", e.getMessage());
                return null;
            }
        } catch (SQLException e) {
            LOG.warn("try use jdbc binlog with slot failed because: {}", e.getMessage());
            return null;
        }
    }
}
