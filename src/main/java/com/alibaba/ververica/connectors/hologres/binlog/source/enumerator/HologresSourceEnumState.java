/*
 * Holds the enumerator's checkpointed state: for each reader subtask id, the binlog splits it has
 * been given. HologresSourceEnumStateSerializer writes it, and the enumerator's second constructor
 * takes its map.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.enumerator;

import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplit;

import java.util.List;
import java.util.Map;

/** The enumerator's checkpoint: the splits assigned to each reader. */
public class HologresSourceEnumState {
    /**
     * Returned as is; the enumerator builds a copied map when it snapshots.
     */
    private final Map<Integer, List<HologresBinlogInputSplit>> currentAssignment;

    public HologresSourceEnumState(Map<Integer, List<HologresBinlogInputSplit>> currentAssignment) {
        this.currentAssignment = currentAssignment;
    }

    public Map<Integer, List<HologresBinlogInputSplit>> getCurrentAssignment() {
        return currentAssignment;
    }
}
