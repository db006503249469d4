/*
 * Ties the Flink multiplexing reader base to the given split reader and emitter. All splits are
 * read by one fetcher thread through the same split-reader instance. Each assigned split is
 * wrapped in a HologresBinlogInputSplitState that the emitter advances. At checkpoint that state
 * is turned back into a split with its current LSN. No split ever finishes, so onSplitFinished has
 * nothing to do.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.reader;

import com.alibaba.ververica.connectors.hologres.binlog.source.record.SourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplit;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplitState;

import java.util.Map;

import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.SingleThreadMultiplexSourceReaderBase;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.synchronization.FutureCompletingBlockingQueue;

/** Source reader of Hologres binlog splits, all read by one split reader. */
public class HologresBinlogSourceReader<T>
        extends SingleThreadMultiplexSourceReaderBase<
                SourceRecord<T>, T, HologresBinlogInputSplit, HologresBinlogInputSplitState> {

    public HologresBinlogSourceReader(
            FutureCompletingBlockingQueue<RecordsWithSplitIds<SourceRecord<T>>> elementsQueue,
            SplitReader<SourceRecord<T>, HologresBinlogInputSplit> splitReader,
            HologresBinlogRecordEmitter<T> recordEmitter,
            Configuration config,
            SourceReaderContext context) {
        // The supplier returns the instance passed in rather than building a new one, so every
        // call to it yields the same split reader.
        super(elementsQueue, () -> splitReader, recordEmitter, config, context);
    }

    /**
     * Empty because the split reader always reports an empty set of finished splits.
     */
    @Override
    protected void onSplitFinished(Map<String, HologresBinlogInputSplitState> finishedSplitIds) {}

    @Override
    protected HologresBinlogInputSplitState initializedState(HologresBinlogInputSplit split) {
        return new HologresBinlogInputSplitState(split);
    }

    /**
     * splitId is ignored; the state rebuilds its split on its own, including the LSN the emitter
     * last set.
     */
    @Override
    protected HologresBinlogInputSplit toSplitType(
            String splitId, HologresBinlogInputSplitState splitState) {
        return splitState.toHologresBinlogInputSplit();
    }
}
