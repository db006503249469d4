/*
 * Base output format that passes each record to an AbstractHologresWriter. It flushes the writer
 * when the record count reaches the batch size, and also on a fixed-delay timer. writeRecord and
 * flush are synchronized, so the timer thread and the task thread never flush at the same time. A
 * failure in a timer flush is stored and rethrown from the next writeRecord or flush. Subclasses
 * convert records in writeData and build the writer for the chosen SDK mode.
 */
package com.alibaba.ververica.connectors.hologres.sink;

import com.alibaba.ververica.connectors.hologres.api.AbstractHologresWriter;
import com.alibaba.ververica.connectors.hologres.config.DeleteStrategy;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.SDKMode;

import java.io.Flushable;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.TableSchema;

/**
 * Output format that hands records to a Hologres writer and flushes it by batch size and interval.
 */
public abstract class AbstractHologresOutputFormat<T> extends RichOutputFormat<T>
        implements Flushable {
    private static final long serialVersionUID = 1L;

    /**
     * Either given to the first constructor or, with the schema constructor, left null for the
     * subclass to set before open.
     */
    protected AbstractHologresWriter<T> hologresIOClient;
    protected final HologresConnectionParam param;
    protected final DeleteStrategy deleteStrategy;
    /** The columns to write; null writes all the record's columns. */
    protected String[] targetFieldNames;
    /**
     * Primary key column names from the Flink schema, or an empty array when it declares none.
     */
    protected String[] primarykeys;

    private transient int bufferedRecords;
    private transient ScheduledExecutorService flusher;
    /**
     * Written by the timer thread and read by the task thread. It is never cleared, so after one
     * failed timer flush every later write and flush throws.
     */
    private transient volatile Exception flushException;

    public AbstractHologresOutputFormat(
            HologresConnectionParam param, AbstractHologresWriter<T> hologresIOClient) {
        this.param = param;
        this.deleteStrategy = param.getDeleteStrategy();
        this.hologresIOClient = hologresIOClient;
        this.primarykeys = new String[0];
    }

    public AbstractHologresOutputFormat(
            HologresConnectionParam param, TableSchema tableSchema, Integer[] targetColumnIndexs) {
        this(param, null);
        // A null or empty index array leaves targetFieldNames null. Indexes point into the
        // schema's field names, so [2, 0] over fields (a, b, c) gives [c, a].
        if (targetColumnIndexs != null && targetColumnIndexs.length > 0) {
            targetFieldNames = new String[targetColumnIndexs.length];
            for (int i = 0; i < targetColumnIndexs.length; i++) {
                targetFieldNames[i] = tableSchema.getFieldNames()[targetColumnIndexs[i]];
            }
        }
        tableSchema.getPrimaryKey()
                .ifPresent(pk -> primarykeys = pk.getColumns().toArray(new String[0]));
    }

    protected AbstractHologresWriter<T> createHologresWriter(SDKMode sdkMode) {
        // Any mode other than JDBC_COPY uses the statement-based writer.
        return sdkMode == SDKMode.JDBC_COPY
                ? createHologresJDBCCopyWriter()
                : createHologresJDBCWriter();
    }

    protected abstract AbstractHologresWriter<T> createHologresJDBCWriter();

    protected abstract AbstractHologresWriter<T> createHologresJDBCCopyWriter();

    /** Hands the record to the writer; returns the bytes written, 0 when it is dropped. */
    public abstract long writeData(T record) throws IOException;

    @Override
    public void configure(Configuration parameters) {}

    @Override
    public void open(int taskNumber, int numTasks) throws IOException {
        hologresIOClient.open();
        long interval = param.getJdbcWriteFlushInterval();
        // scheduleWithFixedDelay rejects an interval of zero or less with
        // IllegalArgumentException.
        flusher = Executors.newSingleThreadScheduledExecutor();
        flusher.scheduleWithFixedDelay(
                () -> {
                    try {
                        flush();
                    } catch (Exception e) {
                        flushException = e;
                    }
                },
                interval,
                interval,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void writeRecord(T record) throws IOException {
        checkFlushException();
        writeData(record);
        // Counts every record, including those writeData drops; with a batch size of 3, the third
        // record triggers a flush.
        if (++bufferedRecords >= param.getJdbcWriteBatchSize()) {
            flush();
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        checkFlushException();
        hologresIOClient.flush();
        // Reset only after the writer's flush has succeeded.
        bufferedRecords = 0;
    }

    private void checkFlushException() throws IOException {
        if (flushException != null) {
            throw new IOException("Failed to write to Hologres", flushException);
        }
    }

    /** Writes what came before the switch between insert-only and changelog input. */
    public void onInsertOnlyChanged(boolean isInsertOnly) throws IOException {
        // The flag is not used; the switch just forces out whatever is buffered.
        flush();
    }

    @Override
    public void close() throws IOException {
        if (flusher != null) {
            // Stops the timer first so that it can't flush during or after close; the final flush
            // runs on this thread.
            flusher.shutdownNow();
        }
        try {
            flush();
        } finally {
            hologresIOClient.close();
        }
    }
}
