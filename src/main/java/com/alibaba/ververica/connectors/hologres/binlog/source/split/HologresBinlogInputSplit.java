/*
 * Describes where reading one shard's binlog of one table starts: a log sequence number, a start
 * time in milliseconds, and whether the initial snapshot is done. The static factories choose
 * which of these values are set, and every constructor ends in the six-argument one. The
 * serializer writes these fields, and the state subclass copies them to track progress. Instances
 * cannot change after construction.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.split;

import com.alibaba.ververica.connectors.hologres.binlog.StartupMode;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.flink.api.connector.source.SourceSplit;

/** SplitMetadata of Binlog. */
public class HologresBinlogInputSplit implements SourceSplit, Serializable {
    private static final long serialVersionUID = 4128235102572836877L;
    private final String tableName;
    private final String tableId;
    private final String shardId;
    private final long startTimeInMs;
    private final long lsn;
    /**
     * False only when built through the four-argument constructor with false, as ofStartupMode
     * does for INITIAL; the five-argument constructor always sets it true.
     */
    private final boolean snapshotCompleted;

    /**
     * Starts from a point in time, so the lsn is 0.
     */
    public static HologresBinlogInputSplit ofStartTime(
            String tableName, String tableId, String shardId, long startTimeInMs) {
        return new HologresBinlogInputSplit(tableName, tableId, shardId, 0, startTimeInMs);
    }

    /**
     * Starts from a log position, so the start time is 0.
     */
    public static HologresBinlogInputSplit ofLsn(
            String tableName, String tableId, String shardId, long lsn) {
        return new HologresBinlogInputSplit(tableName, tableId, shardId, lsn, 0);
    }

    /**
     * A positive start time overrides the given mode: INITIAL with 1000 gives a TIMESTAMP split
     * with start 1000, lsn 0 and the snapshot marked done. With a start time of 0, INITIAL gives
     * lsn 0, start 0 and the snapshot not completed, and EARLIEST_OFFSET gives lsn 0, start 0 and
     * the snapshot completed. A null mode with a start time of 0 makes the switch throw
     * NullPointerException.
     */
    public static HologresBinlogInputSplit ofStartupMode(
            String tableName,
            String tableId,
            String shardId,
            StartupMode startupMode,
            long startTimeInMs) {
        if (startTimeInMs > 0) {
            startupMode = StartupMode.TIMESTAMP;
        }
        switch (startupMode) {
            case INITIAL:
                return new HologresBinlogInputSplit(tableName, tableId, shardId, false);
            case EARLIEST_OFFSET:
                return HologresBinlogInputSplit.ofLsn(tableName, tableId, shardId, 0);
            case TIMESTAMP:
                return HologresBinlogInputSplit.ofStartTime(
                        tableName, tableId, shardId, startTimeInMs);
            // Reached for any mode other than the three above.
            default:
                throw new IllegalArgumentException(
                        "HologresBinlogInputSplit not support init by StartupMode: "
                                + startupMode);
        }
    }

    /**
     * Both positions are 0; only the snapshot flag is chosen.
     */
    public HologresBinlogInputSplit(
            String tableName, String tableId, String shardId, boolean snapshotCompleted) {
        this(tableName, tableId, shardId, 0, 0, snapshotCompleted);
    }

    public HologresBinlogInputSplit(
            String tableName, String tableId, String shardId, long lsn, long startTimeInMs) {
        this(tableName, tableId, shardId, lsn, startTimeInMs, true);
    }

    public HologresBinlogInputSplit(
            String tableName,
            String tableId,
            String shardId,
            long lsn,
            long startTimeInMs,
            boolean snapshotCompleted) {
        this.tableName = tableName;
        this.tableId = tableId;
        this.shardId = shardId;
        this.lsn = lsn;
        this.startTimeInMs = startTimeInMs;
        this.snapshotCompleted = snapshotCompleted;
    }

    public String getShardId() {
        return shardId;
    }

    public long getStartTimeInMs() {
        return startTimeInMs;
    }

    public boolean isSnapshotCompleted() {
        return snapshotCompleted;
    }

    public long getLsn() {
        return lsn;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableId() {
        return tableId;
    }

    @Override
    public String toString() {
        return String.format(
                "table: %s, tableId:%s, shardId:%s, startTime:%s, lsn:%s, isSnapshotCompleted:%s",
                tableName, tableId, shardId, startTimeInMs, lsn, snapshotCompleted);
    }

    /**
     * The id is only the shard id, so splits of different tables with the same shard id report the
     * same id.
     */
    @Override
    public String splitId() {
        return shardId;
    }

    /**
     * Compares all six fields; the getClass check means a state subclass never equals a plain
     * split, even when its fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HologresBinlogInputSplit that = (HologresBinlogInputSplit) o;
        return new EqualsBuilder().append(startTimeInMs, that.startTimeInMs)
                .append(lsn, that.lsn).append(tableName, that.tableName).append(shardId, that.shardId)
                .append(tableId, that.tableId).append(snapshotCompleted, that.snapshotCompleted)
                .isEquals();
    }

    /**
     * Hashes the same six fields that equals compares, so equal splits get equal hashes.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(tableName).append(tableId).append(shardId)
                .append(startTimeInMs).append(lsn).append(snapshotCompleted).toHashCode();
    }
}
