package com.alibaba.ververica.connectors.hologres.binlog;

import java.io.Serializable;

/** The startup mode of the Hologres binlog source. */
public enum StartupMode implements Serializable {
    /**
     * Reads a full snapshot first, then continues from the binlog.
     */
    INITIAL,
    EARLIEST_OFFSET,
    /**
     * Starts from a given start time, held as startTimeInMs by the source.
     */
    TIMESTAMP
}
