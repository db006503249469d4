/*
 * Mutable copy of a split that tracks how far reading has got. The current lsn and snapshot flag
 * change through setters, while the inherited fields keep their starting values.
 * toHologresBinlogInputSplit captures the current values in a new split that cannot change.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.split;

/** Hologres binlog input split state. */
public class HologresBinlogInputSplitState extends HologresBinlogInputSplit {
    private long currentLSN;
    private boolean currentSnapshotCompleted;

    public HologresBinlogInputSplitState(HologresBinlogInputSplit inputSplit) {
        // The five-argument super constructor sets the inherited snapshot flag to true; the copied
        // split's flag is held in currentSnapshotCompleted instead.
        super(
                inputSplit.getTableName(),
                inputSplit.getTableId(),
                inputSplit.getShardId(),
                inputSplit.getLsn(),
                inputSplit.getStartTimeInMs());
        currentLSN = inputSplit.getLsn();
        currentSnapshotCompleted = inputSplit.isSnapshotCompleted();
    }

    public long getCurrentLSN() {
        return currentLSN;
    }

    public void setCurrentLSN(long currentLSN) {
        this.currentLSN = currentLSN;
    }

    public void setCurrentSnapshotCompleted(boolean snapshotCompleted) {
        this.currentSnapshotCompleted = snapshotCompleted;
    }

    public boolean isCurrentSnapshotCompleted() {
        return currentSnapshotCompleted;
    }

    /**
     * Keeps the name, ids and start time from the start, and takes the lsn and snapshot flag from
     * the current values.
     */
    public HologresBinlogInputSplit toHologresBinlogInputSplit() {
        return new HologresBinlogInputSplit(
                getTableName(),
                getTableId(),
                getShardId(),
                getCurrentLSN(),
                getStartTimeInMs(),
                isCurrentSnapshotCompleted());
    }
}
