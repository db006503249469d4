/*
 * Creates one binlog split per shard of the Hologres table and gives it to the reader subtask
 * whose index is the shard id modulo the parallelism. start() queries the table oid and shard
 * count over JDBC, skips shards already in a restored assignment and queues the rest.
 * assignPendingSplits hands out queued splits whose reader is registered and keeps the others
 * queued. addReader and addSplitsBack run the queue again, and snapshotState saves only the
 * assignment map.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.enumerator;

import com.alibaba.hologres.client.model.TableName;
import com.alibaba.ververica.connectors.hologres.binlog.StartupMode;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplit;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;
import com.alibaba.ververica.connectors.hologres.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.api.connector.source.SplitsAssignment;
import org.apache.flink.util.FlinkRuntimeException;

/**
 * Makes a split for each shard of the table and spreads the splits over the readers by shard id.
 */
public class HologresSourceEnumerator
        implements SplitEnumerator<HologresBinlogInputSplit, HologresSourceEnumState> {

    private final SplitEnumeratorContext<HologresBinlogInputSplit> context;
    private final JDBCOptions jdbcOptions;
    /**
     * Passed into each new split together with the startup mode.
     */
    private final long startTimeInMs;
    private final StartupMode startupMode;
    /**
     * Splits handed out, per reader subtask; it is a copy of the restored map, so changes here
     * leave the caller's map alone.
     */
    private final Map<Integer, List<HologresBinlogInputSplit>> currentAssignment;
    /**
     * Splits waiting for their reader to register; they are not part of the snapshot.
     */
    private final List<HologresBinlogInputSplit> pendingSplits = new ArrayList<>();

    public HologresSourceEnumerator(
            SplitEnumeratorContext<HologresBinlogInputSplit> context,
            JDBCOptions jdbcOptions,
            long startTimeInMs,
            StartupMode startupMode) {
        this(context, jdbcOptions, startTimeInMs, startupMode, new HashMap<>());
    }

    public HologresSourceEnumerator(
            SplitEnumeratorContext<HologresBinlogInputSplit> context,
            JDBCOptions jdbcOptions,
            long startTimeInMs,
            StartupMode startupMode,
            Map<Integer, List<HologresBinlogInputSplit>> currentAssignment) {
        this.context = context;
        this.jdbcOptions = jdbcOptions;
        this.startTimeInMs = startTimeInMs;
        this.startupMode = startupMode;
        this.currentAssignment = new HashMap<>(currentAssignment);
    }

    @Override
    public void start() {
        // The full name goes to to_regclass, and the schema and table names to the property
        // lookup.
        TableName table = TableName.valueOf(jdbcOptions.getTable());
        try (Connection connection = JDBCUtils.createConnection(jdbcOptions);
                PreparedStatement ps =
                        connection.prepareStatement(
                                "SELECT to_regclass(?)::oid, (SELECT property_value"
                                        + " FROM hologres.hg_table_properties"
                                        + " WHERE table_namespace = ? AND table_name = ?"
                                        + " AND property_key = 'shard_count')")) {
            ps.setString(1, table.getFullName());
            ps.setString(2, table.getSchemaName());
            ps.setString(3, table.getTableName());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                String tableId = rs.getString(1);
                // A missing shard_count counts as one shard, which gives a single split with id
                // "0".
                int shardCount = rs.getString(2) == null ? 1 : Integer.parseInt(rs.getString(2));
                for (int shard = 0; shard < shardCount; shard++) {
                    String shardId = String.valueOf(shard);
                    // Shards already in a restored assignment are skipped, so no shard is handed
                    // out twice: with shards 0 to 3 and a restored {0: [shard 0]}, only shards 1,
                    // 2 and 3 are queued.
                    if (currentAssignment.values().stream()
                            .flatMap(List::stream)
                            .noneMatch(split -> split.getShardId().equals(shardId))) {
                        pendingSplits.add(
                                HologresBinlogInputSplit.ofStartupMode(
                                        jdbcOptions.getTable(),
                                        tableId,
                                        shardId,
                                        startupMode,
                                        startTimeInMs));
                    }
                }
            }
        } catch (SQLException e) {
            // Wrapped as an unchecked exception that names the table; no splits are queued or
            // assigned then.
            throw new FlinkRuntimeException("Failed to read the shards of table " + table, e);
        }
        // Splits whose reader is already registered go out at once; the rest wait for addReader.
        assignPendingSplits();
    }

    /**
     * Gives each pending split to the reader of its shard id modulo the parallelism, once it is
     * registered.
     */
    private void assignPendingSplits() {
        Map<Integer, List<HologresBinlogInputSplit>> assignment = new HashMap<>();
        Iterator<HologresBinlogInputSplit> pending = pendingSplits.iterator();
        while (pending.hasNext()) {
            HologresBinlogInputSplit split = pending.next();
            // Shard ids are the decimal strings made in start(): shard 5 with parallelism 4 goes
            // to reader 1, and a shard keeps the same reader while the parallelism is unchanged.
            int reader = Integer.parseInt(split.getShardId()) % context.currentParallelism();
            // If the target reader is not registered, the split stays queued and is not moved to
            // another reader.
            if (context.registeredReaders().containsKey(reader)) {
                assignment.computeIfAbsent(reader, r -> new ArrayList<>()).add(split);
                currentAssignment.computeIfAbsent(reader, r -> new ArrayList<>()).add(split);
                // Removed through the iterator, so the queue can shrink while it is being walked.
                pending.remove();
            }
        }
        // An empty assignment is never sent.
        if (!assignment.isEmpty()) {
            context.assignSplits(new SplitsAssignment<>(assignment));
        }
    }

    @Override
    public void handleSplitRequest(int subtaskId, String requesterHostname) {}

    @Override
    public void addSplitsBack(List<HologresBinlogInputSplit> splits, int subtaskId) {
        // Drops the subtask's whole entry and queues the returned splits; they go back to the same
        // reader index once it registers again.
        currentAssignment.remove(subtaskId);
        pendingSplits.addAll(splits);
        assignPendingSplits();
    }

    @Override
    public void addReader(int subtaskId) {
        // The new reader may be the target of queued splits.
        assignPendingSplits();
    }

    @Override
    public HologresSourceEnumState snapshotState(long checkpointId) {
        // Only the outer map is copied; the split lists inside are shared with the live
        // assignment.
        return new HologresSourceEnumState(new HashMap<>(currentAssignment));
    }

    @Override
    public void close() {}
}
