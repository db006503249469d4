/*
 * Stand-in for a type of the commercial Flink runtime's schema evolution, which open-source Flink
 * lacks.
 */
package org.apache.flink.table.data;

import java.io.Serializable;

/** A row together with the schema, and that schema's id, that it was written with. */
public class SinkRecord implements Serializable {
    private final int schemaId;
    private final SchemaSpec schema;
    private final RowData row;

    public SinkRecord(int schemaId, SchemaSpec schema, RowData row) {
        this.schemaId = schemaId;
        this.schema = schema;
        this.row = row;
    }

    public int getSchemaId() {
        return schemaId;
    }

    public SchemaSpec getSchema() {
        return schema;
    }

    public RowData getRow() {
        return row;
    }

    @Override
    public String toString() {
        return "SinkRecord{schemaId=" + schemaId + ", row=" + row + "}";
    }
}
