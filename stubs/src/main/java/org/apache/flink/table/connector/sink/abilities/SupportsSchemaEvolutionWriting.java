/*
 * Stand-in for a type of the commercial Flink runtime's schema evolution, which open-source Flink
 * lacks.
 */
package org.apache.flink.table.connector.sink.abilities;

import java.util.Optional;

import org.apache.flink.table.connector.sink.evolution.SchemaChangeListener;

/** A sink that writes records whose schema changes while the job runs. */
public interface SupportsSchemaEvolutionWriting {

    /** The runtime will hand the sink SinkRecords instead of rows of the table's schema. */
    void applySchemaEvolution();

    /** The listener that applies the runtime's schema changes to the external table. */
    Optional<SchemaChangeListener> getSchemaChangeListener();
}
