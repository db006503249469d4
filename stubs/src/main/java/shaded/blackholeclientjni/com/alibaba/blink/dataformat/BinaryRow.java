/*
 * Stand-in for the blackhole client SDK, which no registry serves: it reads the binlog of the
 * Hologres server stand-in.
 */
package shaded.blackholeclientjni.com.alibaba.blink.dataformat;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import shaded.blackholeclientjni.com.alibaba.blink.memory.MemorySegment;
import shaded.blackholeclientjni.com.alibaba.blink.memory.MemorySegmentFactory;

/**
 * A row in binary form: a header byte (bit 7 marks an empty row) and null bits, rounded up to 8
 * bytes, then an 8-byte slot a field, then a variable part. A string, bytes or a decimal is kept
 * in the variable part, its slot holding its offset (high 32 bits) and length.
 */
public class BinaryRow {
    private final int arity;
    private final int nullBitsSizeInBytes;
    private MemorySegment segment;
    private int offset;
    private int sizeInBytes;

    public BinaryRow(int arity) {
        this.arity = arity;
        this.nullBitsSizeInBytes = ((arity + 63 + 8) / 64) * 8;
    }

    /**
     * Writes the values: Boolean, Number, String, byte[], BigDecimal, Date (days), Time and
     * Timestamp (ms).
     */
    public static BinaryRow of(Object... values) {
        BinaryRow row = new BinaryRow(values.length);
        int fixed = row.nullBitsSizeInBytes + 8 * values.length;
        ByteBuffer head = ByteBuffer.allocate(fixed).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream variable = new ByteArrayOutputStream();
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            int slot = row.nullBitsSizeInBytes + 8 * i;
            if (v == null) {
                head.put((i + 8) / 8, (byte) (head.get((i + 8) / 8) | 1 << ((i + 8) % 8)));
            } else if (v instanceof Boolean) {
                head.put(slot, (byte) ((Boolean) v ? 1 : 0));
            } else if (v instanceof Double || v instanceof Float) {
                head.putDouble(slot, ((Number) v).doubleValue());
            } else if (v instanceof Number && !(v instanceof BigDecimal)) {
                head.putLong(slot, ((Number) v).longValue());
            } else if (v instanceof Date) {
                head.putLong(slot, ((Date) v).toLocalDate().toEpochDay());
            } else if (v instanceof Time || v instanceof Timestamp) {
                head.putLong(slot, ((java.util.Date) v).getTime());
            } else {
                byte[] bytes =
                        v instanceof byte[]
                                ? (byte[]) v
                                : v.toString().getBytes(StandardCharsets.UTF_8);
                head.putLong(slot, (long) (fixed + variable.size()) << 32 | bytes.length);
                variable.write(bytes, 0, bytes.length);
            }
        }
        byte[] data = new byte[fixed + variable.size()];
        System.arraycopy(head.array(), 0, data, 0, fixed);
        System.arraycopy(variable.toByteArray(), 0, data, fixed, variable.size());
        row.pointTo(MemorySegmentFactory.wrap(data), 0, data.length);
        return row;
    }

    public void pointTo(MemorySegment segment, int offset, int sizeInBytes) {
        this.segment = segment;
        this.offset = offset;
        this.sizeInBytes = sizeInBytes;
    }

    public int getSizeInBytes() {
        return sizeInBytes;
    }

    public int getBaseOffset() {
        return offset;
    }

    public MemorySegment[] getAllSegments() {
        return new MemorySegment[] {segment};
    }

    public byte getHeader() {
        return segment.get(offset);
    }

    public boolean isNullAt(int i) {
        return (segment.get(offset + (i + 8) / 8) & 1 << ((i + 8) % 8)) != 0;
    }

    private int slot(int i) {
        return offset + nullBitsSizeInBytes + 8 * i;
    }

    public boolean getBoolean(int i) {
        return segment.get(slot(i)) != 0;
    }

    public int getInt(int i) {
        return segment.getInt(slot(i));
    }

    public long getLong(int i) {
        return segment.getLong(slot(i));
    }

    public double getDouble(int i) {
        return segment.getDouble(slot(i));
    }

    /**
     * Always reads bytes from the variable part. Flink's BinaryRow keeps up to 7 bytes inline in
     * the slot, marked by the slot's top bit, and reads them from there.
     */
    public byte[] getBinary(int i) {
        long pointer = getLong(i);
        byte[] bytes = new byte[(int) pointer];
        segment.get(offset + (int) (pointer >>> 32), bytes, 0, bytes.length);
        return bytes;
    }

    public String getString(int i) {
        return new String(getBinary(i), StandardCharsets.UTF_8);
    }
}
