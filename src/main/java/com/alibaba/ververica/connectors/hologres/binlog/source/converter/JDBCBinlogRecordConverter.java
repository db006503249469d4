/*
 * Converts binlog entries read over JDBC into Flink RowData. It also holds the shared mappings
 * that the HoloHub and blackhole converters call: from binlog event codes to row kinds, and from
 * JDBC values to Flink internal values. convert takes the row kind from the entry's event-type
 * slot in CDC mode. It reads each field from its position after four meta slots and blanks values
 * that match a null marker.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.converter;

import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.utils.HoloBinlogUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Set;

import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.types.RowKind;

/** Turns the binlog entries that the JDBC reader reads into RowData. */
public class JDBCBinlogRecordConverter implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Only its length is read: values are matched by position, not by name.
     */
    private final String[] fieldNames;
    /**
     * fieldTypes[i] is the type used to convert entry[4 + i].
     */
    private final DataType[] fieldTypes;
    /**
     * When true, a TIMESTAMP without time zone is built from epoch milliseconds.
     */
    private final boolean timestampConvertingLegacy;
    private final boolean cdcMode;
    /**
     * String forms that count as null; a null set turns the check off.
     */
    private final Set<String> nullValues;

    public JDBCBinlogRecordConverter(
            String table,
            String[] fieldNames,
            DataType[] fieldTypes,
            HologresConnectionParam param,
            boolean cdcMode,
            Set<String> nullValues) {
        this.fieldNames = fieldNames;
        this.fieldTypes = fieldTypes;
        this.timestampConvertingLegacy = param.isTimestampConvertingLegacy();
        this.cdcMode = cdcMode;
        this.nullValues = nullValues;
    }

    /** An entry holds the LSN, the event type, the time, the shard, then the fields' values. */
    public RowData convert(Object[] entry) {
        // Slot 1 holds the event type; outside CDC mode it is not read.
        RowKind kind = cdcMode ? toRowKind(((Number) entry[1]).intValue()) : RowKind.INSERT;
        GenericRowData row = new GenericRowData(kind, fieldNames.length);
        for (int i = 0; i < fieldNames.length; i++) {
            // The four meta slots come first, so with two fields the entry has six slots and field
            // 1 sits at index 5.
            Object value = entry[4 + i];
            // The match is on toString, so the number 0 matches the marker "0".
            if (value != null && nullValues != null && nullValues.contains(value.toString())) {
                value = null;
            }
            row.setField(
                    i,
                    toFlinkValue(value, fieldTypes[i].getLogicalType(), timestampConvertingLegacy));
        }
        return row;
    }

    /**
     * Maps the four binlog event codes; any other code throws, so a bad code fails the record
     * instead of getting a default kind.
     */
    public static RowKind toRowKind(int eventType) {
        switch (eventType) {
            case HoloBinlogUtil.BINLOG_EVENT_INSERT_VALUE:
                return RowKind.INSERT;
            case HoloBinlogUtil.BINLOG_EVENT_DELETE_VALUE:
                return RowKind.DELETE;
            case HoloBinlogUtil.BINLOG_EVENT_BEFORE_UPDATE_VALUE:
                return RowKind.UPDATE_BEFORE;
            case HoloBinlogUtil.BINLOG_EVENT_AFTER_UPDATE_VALUE:
                return RowKind.UPDATE_AFTER;
            default:
                throw new IllegalArgumentException("Unknown binlog event type " + eventType);
        }
    }

    /**
     * Turns a JDBC value into Flink's internal value of the type; legacy reads timestamps as epoch
     * milliseconds.
     */
    public static Object toFlinkValue(
            Object value, LogicalType type, boolean timestampConvertingLegacy) {
        // null passes through for every type.
        if (value == null) {
            return null;
        }
        switch (type.getTypeRoot()) {
            case TINYINT:
                // Any boxed Number is narrowed or widened to the column's Java type; a value that
                // is not a Number fails the cast.
                return ((Number) value).byteValue();
            case SMALLINT:
                return ((Number) value).shortValue();
            case INTEGER:
                return ((Number) value).intValue();
            case BIGINT:
                return ((Number) value).longValue();
            case FLOAT:
                return ((Number) value).floatValue();
            case DOUBLE:
                return ((Number) value).doubleValue();
            case DECIMAL:
                DecimalType decimal = (DecimalType) type;
                // Parsed from the value's string form, so BigDecimal, integer and String inputs
                // all work, then set to the column's precision and scale.
                return DecimalData.fromBigDecimal(
                        new BigDecimal(value.toString()),
                        decimal.getPrecision(),
                        decimal.getScale());
            case CHAR:
            case VARCHAR:
                return StringData.fromString(value.toString());
            case DATE:
                // A DATE becomes int days since the epoch.
                return (int) ((Date) value).toLocalDate().toEpochDay();
            case TIME_WITHOUT_TIME_ZONE:
                // A TIME becomes int milliseconds of the day: 01:00:00 is 3,600,000,000,000 ns,
                // divided by 1,000,000 gives 3,600,000.
                return (int) (((Time) value).toLocalTime().toNanoOfDay() / 1_000_000);
            case TIMESTAMP_WITHOUT_TIME_ZONE:
                // The legacy path goes through getTime, which keeps whole milliseconds only:
                // .123456789 becomes .123, while fromTimestamp keeps all nine digits.
                return timestampConvertingLegacy
                        ? TimestampData.fromEpochMillis(((Timestamp) value).getTime())
                        : TimestampData.fromTimestamp((Timestamp) value);
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                // Goes through an Instant, so the value stays the same absolute point in time.
                return TimestampData.fromInstant(((Timestamp) value).toInstant());
            default:
                // Types not listed are passed on unchanged.
                return value;
        }
    }
}
