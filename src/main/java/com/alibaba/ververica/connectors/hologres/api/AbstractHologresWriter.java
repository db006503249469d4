/*
 * Buffers rows bound for one Hologres table as Operation objects, and leaves writing them to each
 * subclass's flush. A RecordReader pulls column names and JDBC-ready values out of each record.
 * buffer narrows them to the target and key columns, stores an Operation in the pending list and
 * returns a rough size. The static readers for RowData and SinkRecord both go through toJdbcValue,
 * which maps Flink internal values to the types the driver takes. The connection and the pending
 * list are transient, so they start as null in each deserialized copy, and close only closes a
 * connection that a subclass has set.
 */
package com.alibaba.ververica.connectors.hologres.api;

import com.alibaba.hologres.client.model.TableName;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.SinkRecord;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.logical.LogicalType;

/** A writer that buffers records for a Hologres table and writes them on flush. */
public abstract class AbstractHologresWriter<T> extends AbstractHologresIOClient {
    private static final long serialVersionUID = 1L;

    /** Reads a record's column names and their JDBC values. */
    public interface RecordReader<T> extends Serializable {
        /**
         * columns and values must line up by index, because buffer pairs columns[i] with
         * values[i].
         */
        String[] columns(T record);

        Object[] values(T record);
    }

    /** A buffered write: an upsert, a delete, or a delete that nulls the non-key columns. */
    protected static class Operation {
        public final boolean delete;
        public final String[] columns;
        public final Object[] values;

        Operation(boolean delete, String[] columns, Object[] values) {
            this.delete = delete;
            this.columns = columns;
            this.values = values;
        }
    }

    /**
     * Parsed once from the table option of the JDBC options.
     */
    protected final TableName tableName;
    /**
     * When non-empty, each buffered operation keeps only these columns plus the primary keys; null
     * or empty keeps every column.
     */
    protected final String[] targetFieldNames;
    /**
     * Never null: a null argument becomes an empty array, so buffer can search it without a null
     * check.
     */
    protected final String[] primaryKeys;
    private final RecordReader<T> reader;
    /**
     * Created lazily by buffer; being transient, it is null again in every deserialized copy until
     * the first record arrives.
     */
    protected transient List<Operation> pending;
    /**
     * Set by subclasses; close closes it only when it is non-null.
     */
    protected transient Connection connection;

    protected AbstractHologresWriter(
            HologresConnectionParam param,
            String[] targetFieldNames,
            String[] primaryKeys,
            RecordReader<T> reader) {
        super(param);
        this.tableName = TableName.valueOf(param.getJdbcOptions().getTable());
        this.targetFieldNames = targetFieldNames;
        this.primaryKeys = primaryKeys == null ? new String[0] : primaryKeys;
        this.reader = reader;
    }

    /** Buffers the record as an upsert; returns the bytes it holds. */
    public long writeAddRecord(T record) throws IOException {
        return buffer(false, record);
    }

    /** Buffers the record as a delete; returns the bytes it holds. */
    public long writeDeleteRecord(T record) throws IOException {
        return buffer(true, record);
    }

    public abstract void flush() throws IOException;

    @Override
    public void close() throws IOException {
        // Wraps a SQLException in an IOException; the pending operations are left as they are.
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Upserts and deletes share this path and differ only in the flag. Both are filtered to the
     * same columns, and the return value is a size estimate, not an encoded byte count.
     */
    private long buffer(boolean delete, T record) {
        // Created here rather than in the constructor, because the field is transient and is null
        // after deserialization.
        if (pending == null) {
            pending = new ArrayList<>();
        }
        String[] columns = reader.columns(record);
        Object[] values = reader.values(record);
        // Keeps a column if it is a target or a key, in the record's own order: columns [id, a, b]
        // with targets [a] and keys [id] give [id, a] and the matching two values.
        if (targetFieldNames != null && targetFieldNames.length > 0) {
            List<String> targets = Arrays.asList(targetFieldNames);
            List<String> keptColumns = new ArrayList<>();
            List<Object> keptValues = new ArrayList<>();
            for (int i = 0; i < columns.length; i++) {
                if (targets.contains(columns[i])
                        || Arrays.asList(primaryKeys).contains(columns[i])) {
                    keptColumns.add(columns[i]);
                    keptValues.add(values[i]);
                }
            }
            columns = keptColumns.toArray(new String[0]);
            values = keptValues.toArray();
        }
        pending.add(new Operation(delete, columns, values));
        long bytes = 0;
        // Counts the characters of each non-null value's string form: the values 42 and "abc" give
        // 2 + 3 = 5, and nulls add 0.
        for (Object value : values) {
            bytes += value == null ? 0 : String.valueOf(value).length();
        }
        return bytes;
    }

    /** Reads RowData of fixed columns. */
    public static RecordReader<RowData> rowDataReader(String[] names, LogicalType[] types) {
        // Returns the same names array for every record, so toJdbcValues must produce values in
        // the same order as types, one per name.
        return new RecordReader<RowData>() {
            @Override
            public String[] columns(RowData record) {
                return names;
            }

            @Override
            public Object[] values(RowData record) {
                return toJdbcValues(record, types);
            }
        };
    }

    /** Reads a SinkRecord by the columns of its own schema. */
    public static RecordReader<SinkRecord> sinkRecordReader() {
        // Each record's own schema is read twice per record, once for names and once for types, in
        // the same column order, so records with different schemas can share one reader.
        return new RecordReader<SinkRecord>() {
            @Override
            public String[] columns(SinkRecord record) {
                return record.getSchema().getColumns().stream()
                        .map(c -> c.getName())
                        .toArray(String[]::new);
            }

            @Override
            public Object[] values(SinkRecord record) {
                return toJdbcValues(
                        record.getRow(),
                        record.getSchema().getColumns().stream()
                                .map(c -> c.getDataType().getLogicalType())
                                .toArray(LogicalType[]::new));
            }
        };
    }

    private static Object[] toJdbcValues(RowData row, LogicalType[] types) {
        // The array length follows types, not the row's arity; field i is read with a getter built
        // for types[i].
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] =
                    toJdbcValue(
                            RowData.createFieldGetter(types[i], i).getFieldOrNull(row), types[i]);
        }
        return values;
    }

    /** Turns a Flink internal value into the value that the PostgreSQL driver takes. */
    public static Object toJdbcValue(Object value, LogicalType type) {
        // null stays null for every type; a type not listed below is passed on unchanged.
        if (value == null) {
            return null;
        }
        switch (type.getTypeRoot()) {
            case TINYINT:
                // TINYINT is widened from Byte to short.
                return ((Byte) value).shortValue();
            case CHAR:
            case VARCHAR:
                // Flink's StringData becomes a Java String through toString.
                return value.toString();
            case DECIMAL:
                return ((DecimalData) value).toBigDecimal();
            case DATE:
                // A DATE is held as int days since the Unix epoch: 0 is the epoch's own day and 1
                // is the day after it.
                return Date.valueOf(LocalDate.ofEpochDay((Integer) value));
            case TIME_WITHOUT_TIME_ZONE:
                // A TIME is held as int milliseconds of the day and is scaled to nanoseconds as a
                // long, because 3,600,000 ms times 1,000,000 overflows an int; the result,
                // 3,600,000,000,000 ns, is 01:00:00.
                return Time.valueOf(LocalTime.ofNanoOfDay((Integer) value * 1_000_000L));
            case TIMESTAMP_WITHOUT_TIME_ZONE:
                // The wall-clock fields are kept as given, and Timestamp.valueOf reads them in the
                // JVM's default time zone.
                return Timestamp.valueOf(((TimestampData) value).toLocalDateTime());
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                // Goes through an Instant, so the value keeps its absolute point in time.
                return Timestamp.from(((TimestampData) value).toInstant());
            default:
                return value;
        }
    }
}
