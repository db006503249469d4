package com.alibaba.ververica.connectors.hologres.binlog.source.record;

/**
 * A record read from the binlog, with its LSN and time in ms; it completes the split's snapshot.
 */
public class BinlogSourceRecord<T> extends SourceRecord<T> {
    private final long lsn;
    private final long timestamp;

    /**
     * The record is null for the marker after a snapshot. The timestamp becomes the emitted row's
     * event time.
     */
    public BinlogSourceRecord(T record, long lsn, long timestamp) {
        super(record);
        this.lsn = lsn;
        this.timestamp = timestamp;
    }

    public long getLsn() {
        return lsn;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
