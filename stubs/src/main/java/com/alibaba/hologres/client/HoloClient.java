/* Stand-in for the Hologres client library, which no registry serves: works over JDBC. */
package com.alibaba.hologres.client;

import com.alibaba.hologres.client.exception.HoloClientException;
import com.alibaba.hologres.client.model.Column;
import com.alibaba.hologres.client.model.TableName;
import com.alibaba.hologres.client.model.TableSchema;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** A client of a Hologres server over one JDBC connection, opened when first needed. */
public class HoloClient implements AutoCloseable {

    /** Work done with the client's connection. */
    public interface SqlFunction<T> {
        T apply(Connection connection) throws SQLException;
    }

    private final HoloConfig config;
    private Connection connection;

    public HoloClient(HoloConfig config) {
        this.config = config;
    }

    private Connection connection() throws HoloClientException {
        try {
            if (connection == null || connection.isClosed()) {
                connection =
                        DriverManager.getConnection(
                                config.getJdbcUrl(), config.getUsername(), config.getPassword());
            }
            return connection;
        } catch (SQLException e) {
            throw new HoloClientException(e.getMessage(), e);
        }
    }

    /**
     * Runs the function on the client's connection; a failure completes the future with a
     * HoloClientException.
     */
    public <T> CompletableFuture<T> sql(SqlFunction<T> function) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            // The function runs in the caller's thread before returning, so the future is always
            // already complete; the real holo-client runs sql work on its own worker threads.
            future.complete(function.apply(connection()));
        } catch (SQLException e) {
            future.completeExceptionally(new HoloClientException(e.getMessage(), e));
        } catch (HoloClientException e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    /** Reads the table's schema from the server's catalog, afresh whatever noCache says. */
    public TableSchema getTableSchema(String table, boolean noCache) throws HoloClientException {
        TableName name = TableName.valueOf(table);
        String fullName = name.getFullName();
        if (query("SELECT to_regclass(?)::oid", 1, fullName).get(0)[0] == null) {
            throw new HoloClientException("table " + fullName + " does not exist", null);
        }
        List<Column> columns = new ArrayList<>();
        for (Object[] column :
                query(
                        "SELECT column_name, udt_name, coalesce(character_maximum_length,"
                                + " numeric_precision, datetime_precision, -1),"
                                + " coalesce(numeric_scale, 0), is_nullable = 'YES'"
                                + " FROM information_schema.columns"
                                + " WHERE table_schema = ? AND table_name = ?"
                                + " ORDER BY ordinal_position",
                        5,
                        name.getSchemaName(),
                        name.getTableName())) {
            columns.add(
                    new Column(
                            (String) column[0],
                            (String) column[1],
                            (Integer) column[2],
                            (Integer) column[3],
                            (Boolean) column[4]));
        }
        List<Object[]> primaryKeys =
                query(
                        "SELECT a.attname FROM pg_index i JOIN pg_attribute a"
                                + " ON a.attrelid = i.indrelid AND a.attnum = ANY (i.indkey)"
                                + " WHERE i.indrelid = to_regclass(?) AND i.indisprimary"
                                + " ORDER BY array_position(i.indkey::int2[], a.attnum)",
                        1,
                        fullName);
        List<Object[]> partition =
                query(
                        "SELECT a.attname FROM pg_partitioned_table p JOIN pg_attribute a"
                                + " ON a.attrelid = p.partrelid AND a.attnum = p.partattrs[0]"
                                + " WHERE p.partrelid = to_regclass(?)",
                        1,
                        fullName);
        return new TableSchema(
                name,
                columns.toArray(new Column[0]),
                primaryKeys.stream().map(key -> (String) key[0]).toArray(String[]::new),
                partition.isEmpty() ? null : (String) partition.get(0)[0]);
    }

    /**
     * Reads the columns of one shard's rows; filter is an SQL condition or null, limit <= 0 reads
     * all.
     */
    public List<Object[]> scanShard(
            String table, String[] columns, int shardId, String filter, long limit)
            throws HoloClientException {
        String sql =
                String.format(
                        "SELECT %s FROM %s t WHERE hologres.hg_shard_of(?::regclass, to_jsonb(t.*)) = ?%s%s",
                        quote(columns),
                        TableName.valueOf(table).getFullName(),
                        filter == null || filter.isEmpty() ? "" : " AND (" + filter + ")",
                        limit > 0 ? " LIMIT ?" : "");
        String fullName = TableName.valueOf(table).getFullName();
        return limit > 0
                ? query(sql, columns.length, fullName, shardId, limit)
                : query(sql, columns.length, fullName, shardId);
    }

    /**
     * Reads up to limit binlog entries of a shard, from an LSN and a time in microseconds on. Each
     * entry holds the LSN, the event type, the time in microseconds, the shard, then the columns.
     * The slot that older servers need is accepted and not needed here.
     */
    public List<Object[]> readBinlog(
            String table,
            String slotName,
            String[] columns,
            int shardId,
            long fromLsn,
            long fromTimeUs,
            int limit)
            throws HoloClientException {
        String binlogTable =
                query(
                                "SELECT hologres.hg_binlog_table(?::regclass)",
                                1,
                                TableName.valueOf(table).getFullName())
                        .get(0)[0]
                        .toString();
        String sql =
                String.format(
                        "SELECT hg_binlog_lsn, hg_binlog_event_type, hg_binlog_timestamp_us, hg_shard_id, %s"
                                + " FROM %s WHERE hg_shard_id = ? AND hg_binlog_lsn >= ?"
                                + " AND hg_binlog_timestamp_us >= ? ORDER BY hg_binlog_lsn LIMIT ?",
                        quote(columns), binlogTable);
        return query(sql, columns.length + 4, shardId, fromLsn, fromTimeUs, limit);
    }

    private static String quote(String[] columns) {
        StringBuilder quoted = new StringBuilder();
        for (String column : columns) {
            quoted.append(quoted.length() > 0 ? ", " : "")
                    .append('"')
                    .append(column.replace("\"", "\"\""))
                    .append('"');
        }
        return quoted.toString();
    }

    private List<Object[]> query(String sql, int width, Object... params)
            throws HoloClientException {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[width];
                    for (int i = 0; i < width; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new HoloClientException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ignored) {
        }
    }
}
