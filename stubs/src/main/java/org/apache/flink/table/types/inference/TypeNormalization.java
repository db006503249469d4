/*
 * Stand-in for a type of the commercial Flink runtime's schema evolution, which open-source Flink
 * lacks.
 */
package org.apache.flink.table.types.inference;

import java.io.Serializable;

import org.apache.flink.table.types.DataType;

/** A rule that widens a type to the one that a sink stores it as; other types pass unchanged. */
public interface TypeNormalization extends Serializable {
    DataType normalize(DataType dataType);
}
