/* Stand-in for the Hologres client library, which no registry serves. */
package com.alibaba.hologres.client.model;

import java.io.Serializable;

/** A Hologres server version: major, minor, fix. */
public class HoloVersion implements Comparable<HoloVersion>, Serializable {
    private final int major;
    private final int minor;
    private final int fix;

    public HoloVersion(int major, int minor, int fix) {
        this.major = major;
        this.minor = minor;
        this.fix = fix;
    }

    @Override
    public int compareTo(HoloVersion o) {
        int c = Integer.compare(major, o.major);
        if (c == 0) {
            c = Integer.compare(minor, o.minor);
        }
        return c == 0 ? Integer.compare(fix, o.fix) : c;
    }
}
