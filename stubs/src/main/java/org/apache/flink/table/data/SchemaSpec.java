/*
 * Stand-in for a type of the commercial Flink runtime's schema evolution, which open-source Flink
 * lacks.
 */
package org.apache.flink.table.data;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

/** The columns of one version of a table's schema. */
public class SchemaSpec implements Serializable {
    private final List<ColumnSpec> columns;

    public SchemaSpec(List<ColumnSpec> columns) {
        this.columns = columns;
    }

    public List<ColumnSpec> getColumns() {
        return columns;
    }

    public Optional<ColumnSpec> getColumn(String name) {
        return columns.stream().filter(c -> c.getName().equals(name)).findFirst();
    }

    @Override
    public String toString() {
        return columns.toString();
    }
}
