/*
 * Converts schemas in both directions between Hologres tables and Flink. convertToFlinkSchema maps
 * each Hologres column through toFlinkType and keeps its nullability and primary key.
 * inferTableSchema rewrites a Flink schema to the types its columns get once stored in Hologres.
 * getTypeNormalizations lists widenings to the widest type of a family, and keepNullability
 * carries a column's nullability onto each widened type.
 */
package com.alibaba.ververica.connectors.hologres.utils;

import com.alibaba.hologres.client.model.Column;
import com.alibaba.hologres.client.model.TableSchema;

import java.util.Arrays;
import java.util.List;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.inference.TypeNormalization;
import org.apache.flink.table.types.logical.LogicalTypeFamily;
import org.apache.flink.table.types.logical.LogicalTypeRoot;

/** Converts between the schemas of Hologres tables and Flink schemas. */
public class SchemaUtils {

    /** The widenings that Hologres columns allow. */
    public static List<TypeNormalization> getTypeNormalizations() {
        // Each normalization rewrites only its own family and returns any other type unchanged:
        // INT NOT NULL becomes BIGINT NOT NULL, FLOAT becomes DOUBLE and CHAR(5) becomes STRING.
        return Arrays.asList(
                t ->
                        t.getLogicalType().is(LogicalTypeFamily.INTEGER_NUMERIC)
                                ? keepNullability(DataTypes.BIGINT(), t)
                                : t,
                t ->
                        t.getLogicalType().is(LogicalTypeRoot.FLOAT)
                                ? keepNullability(DataTypes.DOUBLE(), t)
                                : t,
                t ->
                        t.getLogicalType().is(LogicalTypeFamily.CHARACTER_STRING)
                                ? keepNullability(DataTypes.STRING(), t)
                                : t);
    }

    private static DataType keepNullability(DataType type, DataType like) {
        // Takes only the nullability of the second type; its root, length and precision are
        // dropped.
        return like.getLogicalType().isNullable() ? type.nullable() : type.notNull();
    }

    public static Schema convertToFlinkSchema(TableSchema tableSchema) {
        Schema.Builder builder = Schema.newBuilder();
        for (Column column : tableSchema.getColumnSchema()) {
            DataType type =
                    toFlinkType(column.getTypeName(), column.getPrecision(), column.getScale());
            // Types from toFlinkType are nullable, so only columns that disallow null need
            // notNull().
            builder.column(column.getName(), column.getAllowNull() ? type : type.notNull());
        }
        // A table without a primary key yields a schema without one.
        if (tableSchema.getPrimaryKeys().length > 0) {
            builder.primaryKey(tableSchema.getPrimaryKeys());
        }
        return builder.build();
    }

    /** The types that the columns get once they are Hologres columns. */
    public static Schema inferTableSchema(Schema schema) {
        Schema.Builder builder = Schema.newBuilder();
        for (Schema.UnresolvedColumn column : schema.getColumns()) {
            // Every column must be physical and carry a resolved DataType; a computed or metadata
            // column fails this cast.
            DataType type = (DataType) ((Schema.UnresolvedPhysicalColumn) column).getDataType();
            // These two rewrites match PostgresTypeUtil: TINYINT is stored as smallint and BINARY
            // or VARBINARY as bytea, so the read-back types are SMALLINT and BYTES.
            if (type.getLogicalType().is(LogicalTypeRoot.TINYINT)) {
                type = keepNullability(DataTypes.SMALLINT(), type);
            } else if (type.getLogicalType().is(LogicalTypeFamily.BINARY_STRING)) {
                type = keepNullability(DataTypes.BYTES(), type);
            }
            builder.column(column.getName(), type);
        }
        // Only the key's column names are copied; its constraint name is not.
        schema.getPrimaryKey().ifPresent(pk -> builder.primaryKey(pk.getColumnNames()));
        return builder.build();
    }

    /** The Flink type of a Hologres column type; precision -1 means the type has none. */
    public static DataType toFlinkType(String typeName, int precision, int scale) {
        switch (typeName) {
            case "bool":
                return DataTypes.BOOLEAN();
            case "int2":
                return DataTypes.SMALLINT();
            case "int4":
                return DataTypes.INT();
            case "int8":
                return DataTypes.BIGINT();
            case "float4":
                return DataTypes.FLOAT();
            case "float8":
                return DataTypes.DOUBLE();
            case "numeric":
                // A numeric without declared precision reads as DECIMAL(38, 18).
                return precision > 0
                        ? DataTypes.DECIMAL(precision, scale)
                        : DataTypes.DECIMAL(38, 18);
            case "bpchar":
                // A bpchar with no length reads as CHAR(1), since CHAR needs a length of at least
                // 1.
                return DataTypes.CHAR(Math.max(precision, 1));
            case "varchar":
                return precision > 0 ? DataTypes.VARCHAR(precision) : DataTypes.STRING();
            case "text":
            case "json":
            case "jsonb":
                return DataTypes.STRING();
            case "date":
                return DataTypes.DATE();
            case "time":
                return DataTypes.TIME();
            case "timestamp":
                // A timestamp of unknown precision (-1) reads at precision 6, microseconds.
                return DataTypes.TIMESTAMP(precision >= 0 ? precision : 6);
            case "timestamptz":
                return DataTypes.TIMESTAMP_LTZ(precision >= 0 ? precision : 6);
            case "bytea":
                return DataTypes.BYTES();
            default:
                throw new UnsupportedOperationException(
                        "Flink does not support the Hologres type " + typeName);
        }
    }
}
