/*
 * Stand-in for a type of the commercial Flink runtime's schema evolution, which open-source Flink
 * lacks.
 */
package org.apache.flink.table.connector.sink.evolution;

import java.util.List;

import org.apache.flink.table.data.ColumnSpec;

/** Columns added to a table. */
public class AlterTableAddColumnEvent implements SchemaChangeEvent {
    private final List<ColumnSpec> addedColumns;

    public AlterTableAddColumnEvent(List<ColumnSpec> addedColumns) {
        this.addedColumns = addedColumns;
    }

    public List<ColumnSpec> getAddedColumns() {
        return addedColumns;
    }
}
