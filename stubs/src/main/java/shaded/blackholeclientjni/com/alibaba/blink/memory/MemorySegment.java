/*
 * Stand-in for the blackhole client SDK, which no registry serves: it reads the binlog of the
 * Hologres server stand-in.
 */
package shaded.blackholeclientjni.com.alibaba.blink.memory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A segment of memory over a byte array, read little-endian. */
public class MemorySegment {
    private final byte[] memory;
    private final ByteBuffer buffer;

    MemorySegment(byte[] memory) {
        this.memory = memory;
        this.buffer = ByteBuffer.wrap(memory).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int size() {
        return memory.length;
    }

    public void get(int index, byte[] dst, int offset, int length) {
        System.arraycopy(memory, index, dst, offset, length);
    }

    public byte get(int index) {
        return memory[index];
    }

    public int getInt(int index) {
        return buffer.getInt(index);
    }

    public long getLong(int index) {
        return buffer.getLong(index);
    }

    public double getDouble(int index) {
        return buffer.getDouble(index);
    }
}
