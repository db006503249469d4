/* Stand-in for the Hologres client library, which no registry serves. */
package com.alibaba.hologres.client.model;

import java.io.Serializable;

/** A table name: schema and table, parsed from "schema.table" with optional double quotes. */
public class TableName implements Serializable {
    private final String schemaName;
    private final String tableName;

    public TableName(String schemaName, String tableName) {
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    /** A name without a schema is in "public"; quoted parts keep their case and dots. */
    public static TableName valueOf(String name) {
        String schema = null;
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < name.length() && name.charAt(i + 1) == '"') {
                    part.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == '.' && !quoted && schema == null) {
                schema = part.toString();
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        return new TableName(schema == null ? "public" : schema, part.toString());
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    /** The quoted name, safe to put in SQL. */
    public String getFullName() {
        return quote(schemaName) + "." + quote(tableName);
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
