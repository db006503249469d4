/*
 * Wraps HologresTableOutputFormat, which writes RowData rows, in the common
 * OutputFormatSinkFunction for the non-evolution path. The helpers reach through getOutputFormat
 * to the AbstractHologresOutputFormat base to switch insert-only state or read the IO client.
 */
package com.alibaba.ververica.connectors.hologres.sink;

import com.alibaba.ververica.connectors.common.sink.OutputFormatSinkFunction;
import com.alibaba.ververica.connectors.hologres.api.AbstractHologresIOClient;
import com.alibaba.ververica.connectors.hologres.api.AbstractHologresWriter;
import com.alibaba.ververica.connectors.hologres.api.HologresTableSchema;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.util.FlinkRuntimeException;

/** Hologres sink function. */
public class HologresSinkFunction extends OutputFormatSinkFunction<RowData> {

    private static final long serialVersionUID = 1L;

    @Deprecated
    public HologresSinkFunction(
            HologresConnectionParam connectionParam,
            AbstractHologresWriter<RowData> hologresIOClient) {
        // Uses the caller's writer instead of building one from the table and Hologres schemas.
        super(new HologresTableOutputFormat(connectionParam, hologresIOClient));
    }

    public HologresSinkFunction(
            HologresConnectionParam connectionParam,
            TableSchema tableSchema,
            Integer[] targetColumnIndexes,
            HologresTableSchema hologresTableSchema) {
        // The Hologres schema fetched and checked by HologresDynamicTableSink is passed through,
        // so the format receives the same schema those checks ran against.
        super(
                new HologresTableOutputFormat(
                        connectionParam, tableSchema, targetColumnIndexes, hologresTableSchema));
    }

    public void onInsertOnlyChanged(boolean isInsertOnly) {
        // Any failure while switching is rethrown unchecked, with the original exception kept as
        // cause.
        try {
            ((AbstractHologresOutputFormat) getOutputFormat()).onInsertOnlyChanged(isInsertOnly);
        } catch (Exception ex) {
            throw new FlinkRuntimeException("Fail to switch status of the records, error is: ", ex);
        }
    }

    @VisibleForTesting
    public AbstractHologresIOClient getHologresIOClient() {
        // The cast holds because both constructors install a HologresTableOutputFormat.
        return ((AbstractHologresOutputFormat) getOutputFormat()).hologresIOClient;
    }
}
