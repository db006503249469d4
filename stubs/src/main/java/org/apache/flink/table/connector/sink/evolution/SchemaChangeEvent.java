/*
 * Stand-in for a type of the commercial Flink runtime's schema evolution, which open-source Flink
 * lacks.
 */
package org.apache.flink.table.connector.sink.evolution;

import java.io.Serializable;

/** A change of a table's schema. */
public interface SchemaChangeEvent extends Serializable {}
