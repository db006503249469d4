/*
 * Stand-in for a type of the commercial Flink runtime's schema evolution, which open-source Flink
 * lacks.
 */
package org.apache.flink.table.data;

import java.io.Serializable;

import org.apache.flink.table.types.DataType;

/** A column: its name and type. */
public class ColumnSpec implements Serializable {
    private final String name;
    private final DataType dataType;

    private ColumnSpec(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public static ColumnSpec of(String name, DataType dataType) {
        return new ColumnSpec(name, dataType);
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + " " + dataType;
    }
}
