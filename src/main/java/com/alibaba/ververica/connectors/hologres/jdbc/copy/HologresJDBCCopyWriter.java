/*
 * Writes buffered rows with PostgreSQL COPY FROM STDIN in CSV format through the driver's copy
 * API, and refuses deletes. open connects through DriverManager and can pin the session to one
 * frontend. flush turns each run of consecutive operations with the same column list into one CSV
 * text and one COPY statement. toCsv renders each value as one CSV field.
 */
package com.alibaba.ververica.connectors.hologres.jdbc.copy;

import com.alibaba.hologres.org.postgresql.PGConnection;
import com.alibaba.ververica.connectors.hologres.api.AbstractHologresWriter;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;

import java.io.IOException;
import java.io.StringReader;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.SinkRecord;
import org.apache.flink.table.types.logical.LogicalType;

/** Writes records with COPY FROM STDIN through the driver's copy API. */
public class HologresJDBCCopyWriter<T> extends AbstractHologresWriter<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Frontend count passed in; 0 or less means no frontend option is set.
     */
    private final int numFrontends;
    /**
     * The frontend used is frontendOffset % numFrontends, so offset 5 with 3 frontends gives 2.
     */
    private final int frontendOffset;

    public HologresJDBCCopyWriter(
            HologresConnectionParam param,
            String[] targetFieldNames,
            String[] primaryKeys,
            RecordReader<T> reader,
            int numFrontends,
            int frontendOffset) {
        super(param, targetFieldNames, primaryKeys, reader);
        this.numFrontends = numFrontends;
        this.frontendOffset = frontendOffset;
    }

    public static HologresJDBCCopyWriter<SinkRecord> createSinkRecordWriter(
            HologresConnectionParam param,
            String[] targetFieldNames,
            String[] primaryKeys,
            int numFrontends,
            int frontendOffset) {
        return new HologresJDBCCopyWriter<>(
                param,
                targetFieldNames,
                primaryKeys,
                sinkRecordReader(),
                numFrontends,
                frontendOffset);
    }

    public static HologresJDBCCopyWriter<RowData> createTableWriter(
            HologresConnectionParam param,
            String[] fieldNames,
            LogicalType[] fieldTypes,
            String[] targetFieldNames,
            String[] primaryKeys,
            int numFrontends,
            int frontendOffset) {
        return new HologresJDBCCopyWriter<>(
                param,
                targetFieldNames,
                primaryKeys,
                rowDataReader(fieldNames, fieldTypes),
                numFrontends,
                frontendOffset);
    }

    @Override
    public void open() throws IOException {
        JDBCOptions options = param.getJdbcOptions();
        Properties properties = new Properties();
        properties.setProperty("user", options.getUsername());
        properties.setProperty("password", options.getPassword());
        if (numFrontends > 0) {
            // the frontend this writer copies through, out of the ones the server has
            properties.setProperty("options", "-c hg.frontend=" + frontendOffset % numFrontends);
        }
        try {
            // Auto-commit keeps its JDBC default of on, so each COPY commits on its own.
            connection = DriverManager.getConnection(options.getDbUrl(), properties);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public long writeDeleteRecord(T record) {
        // Deletes are rejected as they are handed in, so this method never adds them to pending.
        throw new UnsupportedOperationException("Hologres jdbc copy mode does not write deletes.");
    }

    @Override
    public void flush() throws IOException {
        // An empty list runs no COPY and is simply cleared.
        if (pending == null) {
            return;
        }
        try {
            int i = 0;
            while (i < pending.size()) {
                String[] columns = pending.get(i).columns;
                StringBuilder csv = new StringBuilder();
                // Collects consecutive operations with equal column arrays. A change of columns
                // ends the run, and the next run gets its own COPY.
                for (; i < pending.size() && Arrays.equals(pending.get(i).columns, columns); i++) {
                    csv.append(
                                    Arrays.stream(pending.get(i).values)
                                            .map(HologresJDBCCopyWriter::toCsv)
                                            .collect(Collectors.joining(",")))
                            .append('\n');
                }
                // Column names are double-quoted with embedded quotes doubled, the same way the
                // JDBC writer quotes them.
                String copy =
                        String.format(
                                "COPY %s (%s) FROM STDIN WITH (FORMAT csv)",
                                tableName.getFullName(),
                                Arrays.stream(columns)
                                        .map(c -> "\"" + c.replace("\"", "\"\"") + "\"")
                                        .collect(Collectors.joining(", ")));
                connection
                        .unwrap(PGConnection.class)
                        .getCopyAPI()
                        .copyIn(copy, new StringReader(csv.toString()));
            }
            // Reached only after every run has been copied.
            pending.clear();
        } catch (SQLException e) {
            throw new IOException("Failed to copy into Hologres table " + tableName, e);
        }
    }

    /**
     * Null becomes an empty unquoted field, which CSV COPY reads as NULL. Every other value is
     * quoted, so an empty string stays an empty string.
     */
    private static String toCsv(Object value) {
        if (value == null) {
            return "";
        }
        String text;
        if (value instanceof byte[]) {
            // Bytes become bytea hex text: {0x0a, (byte) 0xff} gives \x0aff. %02x prints a
            // negative byte as its unsigned value.
            StringBuilder hex = new StringBuilder("\\x");
            for (byte b : (byte[]) value) {
                hex.append(String.format("%02x", b));
            }
            text = hex.toString();
        } else {
            text = value.toString();
        }
        // Quotes inside the field are doubled, so ab"c is written as "ab""c".
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }
}
