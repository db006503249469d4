/*
 * Stand-in for the HoloHub SDK, which no registry serves: it reads the binlog of the Hologres
 * server stand-in.
 */
package shaded.hologres.com.aliyun.datahub.clientlibrary.models;

/**
 * Where a shard is read from: the sequence when above 0, else the time in ms (at most 0: the
 * earliest).
 */
public class Offset {
    private final long sequence;
    private final long timestamp;

    public Offset(long sequence, long timestamp) {
        this.sequence = sequence;
        this.timestamp = timestamp;
    }

    public long getSequence() {
        return sequence;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
