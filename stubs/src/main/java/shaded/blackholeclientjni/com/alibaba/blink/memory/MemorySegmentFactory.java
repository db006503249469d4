/*
 * Stand-in for the blackhole client SDK, which no registry serves: it reads the binlog of the
 * Hologres server stand-in.
 */
package shaded.blackholeclientjni.com.alibaba.blink.memory;

/** Makes memory segments. */
public class MemorySegmentFactory {
    public static MemorySegment wrap(byte[] memory) {
        return new MemorySegment(memory);
    }
}
