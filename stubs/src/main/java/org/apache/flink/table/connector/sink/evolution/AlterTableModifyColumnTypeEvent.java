/*
 * Stand-in for a type of the commercial Flink runtime's schema evolution, which open-source Flink
 * lacks.
 */
package org.apache.flink.table.connector.sink.evolution;

import org.apache.flink.table.data.SchemaSpec;

/** Types of columns changed: the schema before and after. */
public class AlterTableModifyColumnTypeEvent implements SchemaChangeEvent {
    private final SchemaSpec originalSchema;
    private final SchemaSpec newSchema;

    public AlterTableModifyColumnTypeEvent(SchemaSpec originalSchema, SchemaSpec newSchema) {
        this.originalSchema = originalSchema;
        this.newSchema = newSchema;
    }

    public SchemaSpec getOriginalSchema() {
        return originalSchema;
    }

    public SchemaSpec getNewSchema() {
        return newSchema;
    }

    @Override
    public String toString() {
        return "AlterTableModifyColumnTypeEvent{" + originalSchema + " -> " + newSchema + "}";
    }
}
