/*
 * Emits one source record. A snapshot row goes out without a timestamp, and a binlog row goes out
 * with its time in ms. A binlog record with a null row emits nothing, which is how the
 * end-of-snapshot record from the split reader passes through. Any binlog record sets the split
 * state's LSN and marks its snapshot completed, so the split stored at the next checkpoint resumes
 * from the binlog.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.reader;

import com.alibaba.ververica.connectors.hologres.binlog.source.record.BinlogSourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.record.SourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplitState;

import org.apache.flink.api.connector.source.SourceOutput;
import org.apache.flink.connector.base.source.reader.RecordEmitter;

/** Emits the rows and moves the split's state to the LSN of each binlog record. */
public class HologresBinlogRecordEmitter<T>
        implements RecordEmitter<SourceRecord<T>, T, HologresBinlogInputSplitState> {

    @Override
    public void emitRecord(
            SourceRecord<T> element, SourceOutput<T> output, HologresBinlogInputSplitState state) {
        if (!(element instanceof BinlogSourceRecord)) {
            output.collect(element.getRecord());
            return;
        }
        BinlogSourceRecord<T> binlogRecord = (BinlogSourceRecord<T>) element;
        if (binlogRecord.getRecord() != null) {
            output.collect(binlogRecord.getRecord(), binlogRecord.getTimestamp());
        }
        state.setCurrentLSN(binlogRecord.getLsn());
        state.setCurrentSnapshotCompleted(true);
    }
}
