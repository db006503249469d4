/* Stand-in for the Hologres client library, which no registry serves. */
package com.alibaba.hologres.client.model;

import java.io.Serializable;

/** A column of a Hologres table as the server's catalog describes it. */
public class Column implements Serializable {
    private final String name;
    private final String typeName;
    private final int precision;
    private final int scale;
    private final boolean allowNull;

    public Column(String name, String typeName, int precision, int scale, boolean allowNull) {
        this.name = name;
        this.typeName = typeName;
        this.precision = precision;
        this.scale = scale;
        this.allowNull = allowNull;
    }

    public String getName() {
        return name;
    }

    /** The server's type name, such as int4, varchar, numeric, timestamptz or _int8. */
    public String getTypeName() {
        return typeName;
    }

    /** Length, precision or fractional seconds; -1 when the type has none. */
    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public boolean getAllowNull() {
        return allowNull;
    }
}
