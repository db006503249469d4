/*
 * Turns a split into bytes and back for Flink, tagging the data with a version number. serialize
 * always writes the newest layout: table name, table id and shard id as modified UTF-8, then lsn,
 * start time and snapshot flag. deserialize picks a field layout by the version it is given.
 * Versions 0 and 1 have no table id and come back with an empty one, and version 0 also has no
 * snapshot flag. The version is a static field, so setVersion changes it for every instance in the
 * JVM.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.split;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The {@link org.apache.flink.core.io.SimpleVersionedSerializer} for split of Hologres Binlog. */
public class HologresBinlogInputSplitSerializer
        implements SimpleVersionedSerializer<HologresBinlogInputSplit> {
    private static final transient Logger LOG =
            LoggerFactory.getLogger(HologresBinlogInputSplitSerializer.class);

    /**
     * Shared by all instances; getVersion reports it, and deserialize compares against it to
     * choose the layout that has a table id.
     */
    private static int currentVersion = 2;

    /**
     * Changes what getVersion returns for every instance; serialize writes the same layout
     * whatever this value is.
     */
    public void setVersion(int version) {
        currentVersion = version;
    }

    @Override
    public int getVersion() {
        return currentVersion;
    }

    @Override
    public byte[] serialize(HologresBinlogInputSplit split) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(baos)) {
            LOG.debug("state serialize " + split);
            // writeUTF throws NullPointerException on null and UTFDataFormatException when the
            // encoding exceeds 65535 bytes, so each string field must be non-null and short
            // enough. The write order must match the read order in the current-version branch.
            out.writeUTF(split.getTableName());
            out.writeUTF(split.getTableId());
            out.writeUTF(split.getShardId());
            out.writeLong(split.getLsn());
            out.writeLong(split.getStartTimeInMs());
            out.writeBoolean(split.isSnapshotCompleted());
            LOG.debug(
                    "serialize to lsn: {}, startTime: {}, snapshotCompleted: {}",
                    split.getLsn(),
                    split.getStartTimeInMs(),
                    split.isSnapshotCompleted());
            // Pushes any buffered bytes into baos before they are copied out.
            out.flush();
            return baos.toByteArray();
        }
    }

    @Override
    public HologresBinlogInputSplit deserialize(int version, byte[] bytes) throws IOException {
        // Version 0 layout: table name, shard id, lsn, start time, with no table id and no
        // snapshot flag.
        if (version == 0) {
            try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    DataInputStream in = new DataInputStream(bais)) {
                final String tableName = in.readUTF();
                final String shardID = in.readUTF();
                final long lsn = in.readLong();
                final long startTimeInMS = in.readLong();

                LOG.debug("deserialize from lsn: {}, startTime: {}", lsn, startTimeInMS);

                // The five-argument constructor marks the snapshot completed, and the table id
                // becomes empty.
                return new HologresBinlogInputSplit(tableName, "", shardID, lsn, startTimeInMS);
            }
        } else if (version == 1) {
            // Version 1 adds the snapshot flag after the start time but still has no table id.
            try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    DataInputStream in = new DataInputStream(bais)) {
                final String tableName = in.readUTF();
                final String shardID = in.readUTF();
                final long lsn = in.readLong();
                final long startTimeInMS = in.readLong();
                final boolean snapshotCompleted = in.readBoolean();

                LOG.debug(
                        "deserialize from lsn: {}, startTime: {}, snapshotCompleted: {}",
                        lsn,
                        startTimeInMS,
                        snapshotCompleted);

                return new HologresBinlogInputSplit(
                        tableName, "", shardID, lsn, startTimeInMS, snapshotCompleted);
            }
        } else if (version == currentVersion) {
            // Reads the fields in the same order serialize writes them.
            try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    DataInputStream in = new DataInputStream(bais)) {
                final String tableName = in.readUTF();
                final String tableId = in.readUTF();
                final String shardID = in.readUTF();
                final long lsn = in.readLong();
                final long startTimeInMS = in.readLong();
                final boolean snapshotCompleted = in.readBoolean();

                LOG.debug(
                        "deserialize from lsn: {}, startTime: {}, snapshotCompleted: {}",
                        lsn,
                        startTimeInMS,
                        snapshotCompleted);

                return new HologresBinlogInputSplit(
                        tableName, tableId, shardID, lsn, startTimeInMS, snapshotCompleted);
            }
        }

        // Any other version, including one newer than currentVersion, ends here.
        throw new IOException(
                "Unsupported to deserialize HologresBinlogInputSplit version: " + version);
    }
}
