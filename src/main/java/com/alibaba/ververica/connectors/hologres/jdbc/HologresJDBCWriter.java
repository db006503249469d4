/*
 * Writes the operations buffered in the inherited pending list to Hologres as batched prepared
 * statements, one transaction per flush. open connects with auto-commit off, resolves the table
 * schema and chooses the key columns. flush then runs write, which walks pending in order, starts
 * a new statement whenever the operation kind or column list changes, and commits once at the end.
 * Inserts become upserts on the keys; deletes become DELETE or, under NON_PK_FIELD_TO_NULL, an
 * UPDATE that nulls the non-key columns. When a row has no partition child table, flush can create
 * the missing children and retry once.
 */
package com.alibaba.ververica.connectors.hologres.jdbc;

import com.alibaba.hologres.client.model.TableSchema;
import com.alibaba.ververica.connectors.hologres.api.AbstractHologresWriter;
import com.alibaba.ververica.connectors.hologres.api.HologresTableSchema;
import com.alibaba.ververica.connectors.hologres.config.DeleteStrategy;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.utils.JDBCUtils;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.SinkRecord;
import org.apache.flink.table.types.logical.LogicalType;

/** Writes records with batched INSERT ... ON CONFLICT, DELETE and UPDATE statements over JDBC. */
public class HologresJDBCWriter<T> extends AbstractHologresWriter<T> {
    private static final long serialVersionUID = 1L;
    /**
     * SQLState that flush treats as a row with no matching partition child table.
     */
    private static final String NO_PARTITION_FOR_ROW = "23514";

    private final HologresTableSchema hologresTableSchema;
    /**
     * Resolved in open and not serialized, so every method below needs open to have run first.
     */
    private transient TableSchema tableSchema;
    /**
     * Key columns used for ON CONFLICT and WHERE: the sink's primary keys when given, otherwise
     * the table's own. The array may be empty.
     */
    private transient String[] keys;

    public HologresJDBCWriter(
            HologresConnectionParam param,
            String[] targetFieldNames,
            String[] primaryKeys,
            RecordReader<T> reader,
            HologresTableSchema hologresTableSchema) {
        super(param, targetFieldNames, primaryKeys, reader);
        this.hologresTableSchema = hologresTableSchema;
    }

    public static HologresJDBCWriter<SinkRecord> createSinkRecordWriter(
            HologresConnectionParam param, String[] targetFieldNames, String[] primaryKeys) {
        // No schema is passed here, so open fetches it through HologresTableSchema.get(param).
        return new HologresJDBCWriter<>(
                param, targetFieldNames, primaryKeys, sinkRecordReader(), null);
    }

    public static HologresJDBCWriter<RowData> createTableWriter(
            HologresConnectionParam param,
            String[] fieldNames,
            LogicalType[] fieldTypes,
            String[] targetFieldNames,
            String[] primaryKeys,
            HologresTableSchema hologresTableSchema) {
        return new HologresJDBCWriter<>(
                param,
                targetFieldNames,
                primaryKeys,
                rowDataReader(fieldNames, fieldTypes),
                hologresTableSchema);
    }

    @Override
    public void open() throws IOException {
        try {
            connection = JDBCUtils.createConnection(param.getJdbcOptions());
            // With auto-commit off, a whole flush commits or rolls back as one transaction.
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IOException(e);
        }
        tableSchema =
                (hologresTableSchema != null ? hologresTableSchema : HologresTableSchema.get(param))
                        .get();
        keys = primaryKeys.length > 0 ? primaryKeys : tableSchema.getPrimaryKeys();
    }

    @Override
    public void flush() throws IOException {
        if (pending == null || pending.isEmpty()) {
            return;
        }
        try {
            try {
                write();
            } catch (SQLException e) {
                // Rolls back the batches already executed before any retry, so the retry replays
                // all of pending in a fresh transaction.
                connection.rollback();
                // a row whose partition has no child table yet: create the children, then retry
                if (!NO_PARTITION_FOR_ROW.equals(e.getSQLState())
                        || !param.isCreateMissingPartTable()
                        || !tableSchema.isPartitionParentTable()) {
                    // Any other error, or a case where partition creation isn't allowed,
                    // propagates with pending kept, so the next flush tries the same operations
                    // again.
                    throw e;
                }
                createMissingPartitions();
                // A second failure is not retried; it goes to the outer catch.
                write();
            }
            pending.clear();
        } catch (SQLException e) {
            throw new IOException("Failed to write to Hologres table " + tableName, e);
        }
    }

    private void write() throws SQLException {
        // For example, pending [insert(a,b), insert(a,b), delete(a,b), insert(a,b)] runs three
        // batches, the first with two rows. Order across batches is kept, so a delete never
        // overtakes an earlier insert.
        int i = 0;
        while (i < pending.size()) {
            Operation first = pending.get(i);
            try (PreparedStatement ps = connection.prepareStatement(statementOf(first))) {
                for (; i < pending.size()
                                && pending.get(i).delete == first.delete
                                && Arrays.equals(pending.get(i).columns, first.columns);
                        i++) {
                    Operation op = pending.get(i);
                    List<String> columns = Arrays.asList(op.columns);
                    // Deletes bind only the WHERE columns, looked up by name among the operation's
                    // columns. Every key column must be among them, or indexOf gives -1 and the
                    // array access throws.
                    List<String> bound = op.delete ? whereColumns(op) : columns;
                    for (int p = 0; p < bound.size(); p++) {
                        ps.setObject(p + 1, op.values[columns.indexOf(bound.get(p))]);
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        }
        // One commit covers all batches, so nothing is visible until every batch has succeeded.
        connection.commit();
    }

    private List<String> whereColumns(Operation op) {
        // Without keys, a delete matches on every column of the operation.
        return keys.length > 0 ? Arrays.asList(keys) : Arrays.asList(op.columns);
    }

    /**
     * With columns [id, v] and keys [id], an insert gives INSERT INTO t ("id", "v") VALUES (?, ?)
     * ON CONFLICT ("id") DO UPDATE SET "v" = excluded."v". If every column is a key the tail is DO
     * NOTHING, and with no keys there is no ON CONFLICT clause.
     */
    private String statementOf(Operation op) {
        List<String> keyList = Arrays.asList(keys);
        List<String> others =
                Stream.of(op.columns)
                        .filter(c -> !keyList.contains(c))
                        .collect(Collectors.toList());
        if (!op.delete) {
            String sql =
                    String.format(
                            "INSERT INTO %s (%s) VALUES (%s)",
                            tableName.getFullName(),
                            join(Arrays.asList(op.columns), "%s", ", "),
                            String.join(", ", Collections.nCopies(op.columns.length, "?")));
            if (keys.length == 0) {
                return sql;
            }
            return sql
                    + String.format(" ON CONFLICT (%s) DO ", join(keyList, "%s", ", "))
                    + (others.isEmpty()
                            ? "NOTHING"
                            : "UPDATE SET " + join(others, "%1$s = excluded.%1$s", ", "));
        }
        String where =
                keys.length > 0
                        ? join(keyList, "%s = ?", " AND ")
                        : join(Arrays.asList(op.columns), "%s IS NOT DISTINCT FROM ?", " AND ");
        // Under this strategy the row stays and only its non-key columns are set to NULL. The
        // statement binds the same WHERE parameters as a delete.
        if (param.getDeleteStrategy() == DeleteStrategy.NON_PK_FIELD_TO_NULL) {
            return String.format(
                    "UPDATE %s SET %s WHERE %s",
                    tableName.getFullName(), join(others, "%s = NULL", ", "), where);
        }
        return String.format("DELETE FROM %s WHERE %s", tableName.getFullName(), where);
    }

    /**
     * Quotes each column as an identifier, doubling any embedded double quote (a"b becomes
     * "a""b"), then puts it into format. %1$s repeats it, as in "v" = excluded."v".
     */
    private static String join(List<String> columns, String format, String delimiter) {
        return columns.stream()
                .map(c -> String.format(format, "\"" + c.replace("\"", "\"\"") + "\""))
                .collect(Collectors.joining(delimiter));
    }

    private void createMissingPartitions() throws SQLException {
        // Treated as a column name and matched against each operation's columns.
        String partitionColumn = tableSchema.getPartitionInfo();
        // The LinkedHashSet drops repeated values and keeps first-seen order, so the values a, a,
        // b give two DDLs.
        Set<String> values = new LinkedHashSet<>();
        for (Operation op : pending) {
            int index = Arrays.asList(op.columns).indexOf(partitionColumn);
            // Only inserts with a non-null partition value can need a new child table.
            if (!op.delete && index >= 0 && op.values[index] != null) {
                values.add(String.valueOf(op.values[index]));
            }
        }
        List<String> ddls = new ArrayList<>();
        // The server's format() quotes the schema and the child name as identifiers (%I) and the
        // value as a literal (%L); the parent's full name goes in as is through %s. The child is
        // named after the parent table, an underscore and the value.
        try (PreparedStatement ps =
                connection.prepareStatement(
                        "SELECT format('CREATE TABLE IF NOT EXISTS %I.%I PARTITION OF %s FOR VALUES IN (%L)', ?, ?, ?, ?)")) {
            for (String value : values) {
                ps.setString(1, tableName.getSchemaName());
                ps.setString(2, tableName.getTableName() + "_" + value);
                ps.setString(3, tableName.getFullName());
                ps.setString(4, value);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    ddls.add(rs.getString(1));
                }
            }
        }
        // IF NOT EXISTS turns a child that already exists into a no-op.
        try (Statement statement = connection.createStatement()) {
            for (String ddl : ddls) {
                statement.execute(ddl);
            }
        }
        // Commits the DDL on its own, before write runs the retry.
        connection.commit();
    }
}
