package com.alibaba.ververica.connectors.hologres.binlog.source.record;

/** A record that a split reader hands to the emitter; a snapshot row carries no position. */
public class SourceRecord<T> {
    /**
     * The emitter collects this object as it is, with no timestamp.
     */
    private final T record;

    public SourceRecord(T record) {
        this.record = record;
    }

    /** The row to emit, or null when the record only moves the split's position. */
    public T getRecord() {
        return record;
    }
}
