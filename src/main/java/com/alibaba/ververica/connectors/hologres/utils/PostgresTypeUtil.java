/*
 * Translates a Flink data type into the column type text of a Hologres table definition, switching
 * on the type's logical root and failing for any root without a mapping.
 */
package com.alibaba.ververica.connectors.hologres.utils;

import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.CharType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.VarCharType;

/** Maps Flink types to the types of Hologres columns. */
public class PostgresTypeUtil {

    public static String toPostgresType(DataType dataType) {
        LogicalType type = dataType.getLogicalType();
        switch (type.getTypeRoot()) {
            case BOOLEAN:
                return "boolean";
            // TINYINT has no one-byte column here and widens to smallint.
            case TINYINT:
            case SMALLINT:
                return "smallint";
            case INTEGER:
                return "integer";
            case BIGINT:
                return "bigint";
            case FLOAT:
                return "real";
            case DOUBLE:
                return "double precision";
            case DECIMAL:
                DecimalType decimal = (DecimalType) type;
                // Precision and scale carry over: DECIMAL(10, 2) gives numeric(10,2).
                return String.format("numeric(%d,%d)", decimal.getPrecision(), decimal.getScale());
            case CHAR:
                return String.format("char(%d)", ((CharType) type).getLength());
            case VARCHAR:
                int length = ((VarCharType) type).getLength();
                // Flink's STRING is VARCHAR at its maximum length and becomes unbounded text;
                // VARCHAR(20) stays varchar(20).
                return length == VarCharType.MAX_LENGTH
                        ? "text"
                        : String.format("varchar(%d)", length);
            case DATE:
                return "date";
            // Time and timestamp precision are not written, so the column takes the server's
            // default precision.
            case TIME_WITHOUT_TIME_ZONE:
                return "time";
            case TIMESTAMP_WITHOUT_TIME_ZONE:
                return "timestamp";
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                return "timestamptz";
            case BINARY:
            case VARBINARY:
                return "bytea";
            // Any other root, such as ARRAY, MAP or ROW, throws.
            default:
                throw new UnsupportedOperationException(
                        "Hologres does not support the Flink type " + dataType);
        }
    }
}
