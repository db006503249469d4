/*
 * Stand-in for a type of the commercial Flink runtime's schema evolution, which open-source Flink
 * lacks.
 */
package org.apache.flink.table.connector.sink.evolution;

/** Applies a change of the source's schema to the sink's table. */
public interface SchemaChangeListener {
    void onTableChanged(SchemaChangeEvent schemaChangeEvent);
}
