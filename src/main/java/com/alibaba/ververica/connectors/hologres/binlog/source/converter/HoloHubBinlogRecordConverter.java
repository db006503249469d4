/*
 * Converts records of a table's binlog topic on HoloHub into Flink RowData. The constructor
 * resolves each projected field name, and the event-type column, to its position in the topic's
 * record schema once, so convertTo only reads by index. Values go through
 * JDBCBinlogRecordConverter.toFlinkValue with each field's Flink type, and row kinds go through
 * its toRowKind.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.converter;

import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.utils.HoloBinlogUtil;

import java.io.Serializable;
import java.util.Set;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.types.RowKind;

import shaded.hologres.com.aliyun.datahub.client.model.GetTopicResult;
import shaded.hologres.com.aliyun.datahub.client.model.RecordSchema;
import shaded.hologres.com.aliyun.datahub.client.model.TupleRecordData;

/** Turns the HoloHub records of a table's binlog topic into RowData, mapping fields by name. */
public class HoloHubBinlogRecordConverter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DataType[] fieldTypes;
    private final boolean timestampConvertingLegacy;
    private final boolean cdcMode;
    private final Set<String> nullValues;
    /**
     * Position of the binlog event-type column in the topic schema; read only in CDC mode.
     */
    private final int eventTypeIndex;
    /**
     * fieldIndexes[i] is the topic position of projected field i; after construction, no entry is
     * negative.
     */
    private final int[] fieldIndexes;

    public HoloHubBinlogRecordConverter(
            String table,
            String[] fieldNames,
            TypeInformation<?>[] fieldTypeInfos,
            DataType[] fieldTypes,
            HologresConnectionParam param,
            GetTopicResult topic,
            boolean cdcMode,
            Set<String> nullValues) {
        this.fieldTypes = fieldTypes;
        this.timestampConvertingLegacy = param.isTimestampConvertingLegacy();
        this.cdcMode = cdcMode;
        this.nullValues = nullValues;
        RecordSchema schema = topic.getRecordSchema();
        this.eventTypeIndex = schema.getFieldIndex(HoloBinlogUtil.BINLOG_EVENT_TYPE_COLUMN_NAME);
        this.fieldIndexes = new int[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            fieldIndexes[i] = schema.getFieldIndex(fieldNames[i]);
            // A negative index means the topic has no such field, so construction fails here
            // instead of on the first record.
            if (fieldIndexes[i] < 0) {
                throw new ValidationException(
                        String.format(
                                "Field %s is not in the binlog of Hologres table %s.",
                                fieldNames[i], table));
            }
        }
    }

    public RowData convertTo(TupleRecordData record) {
        RowKind kind =
                cdcMode
                        ? JDBCBinlogRecordConverter.toRowKind(
                                ((Number) record.getField(eventTypeIndex)).intValue())
                        : RowKind.INSERT;
        GenericRowData row = new GenericRowData(kind, fieldIndexes.length);
        for (int i = 0; i < fieldIndexes.length; i++) {
            Object value = record.getField(fieldIndexes[i]);
            // Any value whose string form is a null marker becomes null, whatever its type, before
            // conversion.
            if (value != null && nullValues != null && nullValues.contains(value.toString())) {
                value = null;
            }
            row.setField(
                    i,
                    JDBCBinlogRecordConverter.toFlinkValue(
                            value, fieldTypes[i].getLogicalType(), timestampConvertingLegacy));
        }
        return row;
    }
}
