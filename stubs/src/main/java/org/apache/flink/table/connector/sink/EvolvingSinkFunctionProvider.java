/*
 * Stand-in for a type of the commercial Flink runtime's schema evolution, which open-source Flink
 * lacks.
 */
package org.apache.flink.table.connector.sink;

import java.util.Optional;

import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.flink.table.connector.ParallelismProvider;
import org.apache.flink.table.data.SinkRecord;

/** Provides a sink function that takes SinkRecords, with its parallelism. */
public interface EvolvingSinkFunctionProvider
        extends DynamicTableSink.SinkRuntimeProvider, ParallelismProvider {

    SinkFunction<SinkRecord> createSinkFunction();

    static EvolvingSinkFunctionProvider of(
            SinkFunction<SinkRecord> sinkFunction, Integer parallelism) {
        return new EvolvingSinkFunctionProvider() {
            @Override
            public SinkFunction<SinkRecord> createSinkFunction() {
                return sinkFunction;
            }

            @Override
            public Optional<Integer> getParallelism() {
                return Optional.ofNullable(parallelism);
            }
        };
    }
}
