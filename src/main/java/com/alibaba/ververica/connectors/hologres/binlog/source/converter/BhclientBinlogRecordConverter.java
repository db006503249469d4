/*
 * Converts the binary rows read by the blackhole client into Flink RowData. The constructor
 * fetches the Hologres table schema from the server and maps each projected field name to a Flink
 * type through SchemaUtils, failing at once on a name the table lacks. convertTo then reads each
 * field by position with the getter its type needs. In CDC mode it takes the row kind from the
 * event-type slot that follows the user columns.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.converter;

import com.alibaba.hologres.client.model.Column;
import com.alibaba.ververica.connectors.hologres.api.HologresTableSchema;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.utils.SchemaUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Set;

import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.types.RowKind;

import shaded.blackholeclientjni.com.alibaba.blink.dataformat.BinaryRow;

/**
 * Turns the binary rows of the blackhole client into RowData: the projected columns, typed as the
 * Hologres table's columns, then the binlog's LSN, event type and time.
 */
public class BhclientBinlogRecordConverter implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A field's position here is its slot in the binary row: field i is read from slot i.
     */
    private final String[] fieldNames;
    /**
     * fieldTypes[i] is the type of fieldNames[i] and is fixed at construction.
     */
    private final LogicalType[] fieldTypes;
    private final boolean cdcMode;
    /**
     * Only CHAR and VARCHAR values are checked against this set here; a null set turns the check
     * off.
     */
    private final Set<String> nullValues;

    public BhclientBinlogRecordConverter(
            String table,
            String[] fieldNames,
            HologresConnectionParam param,
            boolean cdcMode,
            Set<String> nullValues) {
        this.fieldNames = fieldNames;
        this.cdcMode = cdcMode;
        this.nullValues = nullValues;
        // Contacts the server each time a converter is constructed.
        Column[] columns = HologresTableSchema.get(param).get().getColumnSchema();
        this.fieldTypes = new LogicalType[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            // The scan does not stop at a match, so if column names repeat, the last match sets
            // the type.
            for (Column column : columns) {
                if (column.getName().equals(fieldNames[i])) {
                    fieldTypes[i] =
                            SchemaUtils.toFlinkType(
                                            column.getTypeName(),
                                            column.getPrecision(),
                                            column.getScale())
                                    .getLogicalType();
                }
            }
            // A field with no matching column stops construction with a ValidationException that
            // names the field and the table.
            if (fieldTypes[i] == null) {
                throw new ValidationException(
                        String.format(
                                "Field %s is not a column of Hologres table %s.",
                                fieldNames[i], table));
            }
        }
    }

    /** The projected user columns, which the binlog's meta columns follow in each row. */
    public String[] getBlinkTableFields() {
        return fieldNames;
    }

    public RowData convertTo(BinaryRow row) {
        // With n user columns, slot n holds the LSN and slot n + 1 the event type, so with 3
        // fields the kind is read from slot 4; toRowKind throws on an unknown code.
        RowKind kind =
                cdcMode
                        ? JDBCBinlogRecordConverter.toRowKind(row.getInt(fieldNames.length + 1))
                        : RowKind.INSERT;
        // The result holds only the user columns; the meta slots are dropped.
        GenericRowData result = new GenericRowData(kind, fieldNames.length);
        for (int i = 0; i < fieldNames.length; i++) {
            // A null slot becomes null without calling any typed getter.
            result.setField(i, row.isNullAt(i) ? null : value(row, i, fieldTypes[i]));
        }
        return result;
    }

    /**
     * Every integer width comes out of getLong and FLOAT comes out of getDouble; each is then
     * narrowed to the Java type Flink expects.
     */
    private Object value(BinaryRow row, int i, LogicalType type) {
        switch (type.getTypeRoot()) {
            case BOOLEAN:
                return row.getBoolean(i);
            case SMALLINT:
                return (short) row.getLong(i);
            case INTEGER:
            case DATE:
                // DATE shares the INTEGER path: the long is narrowed to int days since the epoch.
                return (int) row.getLong(i);
            case BIGINT:
                return row.getLong(i);
            case FLOAT:
                return (float) row.getDouble(i);
            case DOUBLE:
                return row.getDouble(i);
            case DECIMAL:
                // Read as text, then set to the column's precision and scale: "12.5" in
                // DECIMAL(10,2) becomes 12.50.
                DecimalType decimal = (DecimalType) type;
                return DecimalData.fromBigDecimal(
                        new BigDecimal(row.getString(i)),
                        decimal.getPrecision(),
                        decimal.getScale());
            case CHAR:
            case VARCHAR:
                String text = row.getString(i);
                // A text equal to one of the null markers becomes SQL null.
                return nullValues != null && nullValues.contains(text)
                        ? null
                        : StringData.fromString(text);
            case TIME_WITHOUT_TIME_ZONE:
                // floorMod keeps the result between 0 and 86,399,999 milliseconds of the day:
                // 90,000,000 gives 3,600,000 (01:00), and -1 gives 86,399,999, where % would give
                // -1.
                return (int) Math.floorMod(row.getLong(i), 86_400_000L);
            case TIMESTAMP_WITHOUT_TIME_ZONE:
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                // Both timestamp kinds read the long as epoch milliseconds.
                return TimestampData.fromEpochMillis(row.getLong(i));
            default:
                // Any other type is returned as the slot's raw bytes.
                return row.getBinary(i);
        }
    }
}
