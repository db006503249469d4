/*
 * Stand-in for the shared connector library of the commercial Flink runtime, which no registry
 * serves.
 */
package com.alibaba.ververica.connectors.common.sink;

import java.io.Flushable;

import org.apache.flink.api.common.io.OutputFormat;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;

/** Flink's output-format sink function that also flushes a Flushable format on each checkpoint. */
public class OutputFormatSinkFunction<T>
        extends org.apache.flink.streaming.api.functions.sink.OutputFormatSinkFunction<T>
        implements CheckpointedFunction {

    public OutputFormatSinkFunction(OutputFormat<T> format) {
        super(format);
    }

    public OutputFormat<T> getOutputFormat() {
        return getFormat();
    }

    @Override
    public void snapshotState(FunctionSnapshotContext context) throws Exception {
        if (getFormat() instanceof Flushable) {
            ((Flushable) getFormat()).flush();
        }
    }

    @Override
    public void initializeState(FunctionInitializationContext context) {}
}
