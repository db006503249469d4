/*
 * Stand-in for the HoloHub SDK, which no registry serves: it reads the binlog of the Hologres
 * server stand-in.
 */
package shaded.hologres.com.aliyun.datahub.client.model;

/** A record of a shard: its sequence (the LSN), its system time in ms and its data. */
public class RecordEntry {
    private final String shardId;
    private final long sequence;
    private final long systemTime;
    private final TupleRecordData recordData;

    public RecordEntry(String shardId, long sequence, long systemTime, TupleRecordData recordData) {
        this.shardId = shardId;
        this.sequence = sequence;
        this.systemTime = systemTime;
        this.recordData = recordData;
    }

    public String getShardId() {
        return shardId;
    }

    public long getSequence() {
        return sequence;
    }

    public long getSystemTime() {
        return systemTime;
    }

    public TupleRecordData getRecordData() {
        return recordData;
    }
}
