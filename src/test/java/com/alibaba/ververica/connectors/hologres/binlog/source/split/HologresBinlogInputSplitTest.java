/*
 * Checks that the split serializer still reads the version 0 and version 1 byte layouts and
 * rejects an unknown version, and that a split built from a start time equals one built from the
 * INITIAL startup mode with the same start time.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.split;

import com.alibaba.ververica.connectors.hologres.binlog.StartupMode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Tests for the binlog split and its serializer. */
public class HologresBinlogInputSplitTest {

    @Test
    public void testSerializerReadsOlderVersions() throws IOException {
        HologresBinlogInputSplitSerializer serializer = new HologresBinlogInputSplitSerializer();
        // The version 0 bytes hold two UTF strings and two longs and no flag, so deserializing
        // them must fill in an empty second string and true as the last constructor argument.
        ByteArrayOutputStream v0 = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(v0);
        out.writeUTF("public.t");
        out.writeUTF("3");
        out.writeLong(17L);
        out.writeLong(1000L);
        assertEquals(
                new HologresBinlogInputSplit("public.t", "", "3", 17L, 1000L, true),
                serializer.deserialize(0, v0.toByteArray()));
        // Appending one boolean to the same stream turns the version 0 bytes into the version 1
        // layout, whose flag is read back as written.
        out.writeBoolean(false);
        assertEquals(
                new HologresBinlogInputSplit("public.t", "", "3", 17L, 1000L, false),
                serializer.deserialize(1, v0.toByteArray()));

        // The serializer has no layout for version 7, so it must throw IOException.
        try {
            serializer.deserialize(7, v0.toByteArray());
            fail("an unknown version must fail");
        } catch (IOException expected) {
        }
    }

    @Test
    public void testAStartTimeOverridesTheStartupMode() {
        // Equality shows that a given start time wins over the INITIAL mode: both calls must build
        // the same split.
        assertEquals(
                HologresBinlogInputSplit.ofStartTime("t", "1", "0", 500),
                HologresBinlogInputSplit.ofStartupMode("t", "1", "0", StartupMode.INITIAL, 500));
    }
}
