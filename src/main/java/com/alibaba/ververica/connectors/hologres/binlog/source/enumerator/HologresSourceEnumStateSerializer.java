/*
 * Writes the enumerator state as one byte array and reads it back. The layout is the split
 * serializer's version, the reader count, and then for each reader its subtask id, its split count
 * and each split as length-prefixed bytes from HologresBinlogInputSplitSerializer. Storing the
 * split version lets deserialize give each split the version it was written with.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.enumerator;

import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplit;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplitSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.core.io.SimpleVersionedSerializer;

/** Serializer of the enumerator's checkpoint; splits are written with the split serializer. */
public class HologresSourceEnumStateSerializer
        implements SimpleVersionedSerializer<HologresSourceEnumState> {
    private final HologresBinlogInputSplitSerializer splitSerializer =
            new HologresBinlogInputSplitSerializer();

    @Override
    public int getVersion() {
        // Version of this outer layout; deserialize rejects any other.
        return 1;
    }

    @Override
    public byte[] serialize(HologresSourceEnumState state) throws IOException {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes)) {
            // Written first, so deserialize can pass it to the split serializer for every split.
            out.writeInt(splitSerializer.getVersion());
            out.writeInt(state.getCurrentAssignment().size());
            for (Map.Entry<Integer, List<HologresBinlogInputSplit>> entry :
                    state.getCurrentAssignment().entrySet()) {
                out.writeInt(entry.getKey());
                out.writeInt(entry.getValue().size());
                for (HologresBinlogInputSplit split : entry.getValue()) {
                    byte[] serialized = splitSerializer.serialize(split);
                    // The length prefix sizes the read buffer: reader 0 with one 20-byte split
                    // takes 4 + 4 + 4 + 4 + 4 + 20 = 40 bytes, and an empty assignment takes 8.
                    out.writeInt(serialized.length);
                    out.write(serialized);
                }
            }
            out.flush();
            return bytes.toByteArray();
        }
    }

    @Override
    public HologresSourceEnumState deserialize(int version, byte[] serialized) throws IOException {
        // Only this layout version is read; any other fails with an IOException before a byte is
        // parsed.
        if (version != getVersion()) {
            throw new IOException("Unsupported HologresSourceEnumState version: " + version);
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(serialized))) {
            int splitVersion = in.readInt();
            Map<Integer, List<HologresBinlogInputSplit>> assignment = new HashMap<>();
            // Reads in exactly the order serialize writes, so any change to one must be matched in
            // the other.
            for (int readers = in.readInt(); readers > 0; readers--) {
                List<HologresBinlogInputSplit> splits = new ArrayList<>();
                // The list is put in the map before it is filled, so filling it fills the map
                // entry.
                assignment.put(in.readInt(), splits);
                for (int count = in.readInt(); count > 0; count--) {
                    byte[] split = new byte[in.readInt()];
                    // readFully throws an EOFException if fewer bytes remain than the length
                    // prefix says.
                    in.readFully(split);
                    splits.add(splitSerializer.deserialize(splitVersion, split));
                }
            }
            return new HologresSourceEnumState(assignment);
        }
    }
}
