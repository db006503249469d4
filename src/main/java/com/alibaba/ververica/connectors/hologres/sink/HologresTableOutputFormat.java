/*
 * Turns Flink RowData changes into writer calls. Inserts and update after-images are written as
 * adds, and deletes as deletes. Update before-images are written as deletes only under the
 * CHANGELOG_STANDARD strategy. The schema constructor records field names and logical types, then
 * builds a statement or COPY writer according to the SDK mode.
 */
package com.alibaba.ververica.connectors.hologres.sink;

import com.alibaba.ververica.connectors.hologres.api.AbstractHologresWriter;
import com.alibaba.ververica.connectors.hologres.api.HologresTableSchema;
import com.alibaba.ververica.connectors.hologres.config.DeleteStrategy;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.jdbc.HologresJDBCWriter;
import com.alibaba.ververica.connectors.hologres.jdbc.copy.HologresJDBCCopyWriter;
import com.alibaba.ververica.connectors.hologres.utils.JDBCUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.types.RowKind;

/** Output format that writes the rows of a Flink table into Hologres. */
public class HologresTableOutputFormat extends AbstractHologresOutputFormat<RowData> {
    private static final long serialVersionUID = 1L;

    private String[] fieldNames;
    private LogicalType[] fieldTypes;
    private HologresTableSchema hologresTableSchema;

    /**
     * Takes a ready writer and leaves fieldNames, fieldTypes and the table schema null.
     */
    @Deprecated
    public HologresTableOutputFormat(
            HologresConnectionParam param, AbstractHologresWriter<RowData> hologresIOClient) {
        super(param, hologresIOClient);
    }

    public HologresTableOutputFormat(
            HologresConnectionParam param,
            TableSchema tableSchema,
            Integer[] targetColumnIndexs,
            HologresTableSchema hologresTableSchema) {
        super(param, tableSchema, targetColumnIndexs);
        this.fieldNames = tableSchema.getFieldNames();
        this.fieldTypes =
                Arrays.stream(tableSchema.getFieldDataTypes())
                        .map(DataType::getLogicalType)
                        .toArray(LogicalType[]::new);
        this.hologresTableSchema = hologresTableSchema;
        // Must come after the field assignments, since both writer factories read fieldNames,
        // fieldTypes and hologresTableSchema.
        this.hologresIOClient = createHologresWriter(param.getSDKMode());
    }

    @Override
    public long writeData(RowData row) throws IOException {
        RowKind kind = row.getRowKind();
        if (kind == RowKind.INSERT || kind == RowKind.UPDATE_AFTER) {
            return hologresIOClient.writeAddRecord(row);
        }
        // The first branch already took INSERT and UPDATE_AFTER, so only UPDATE_BEFORE reaches the
        // strategy test. With the COPY writer, a delete throws UnsupportedOperationException.
        if (kind == RowKind.DELETE || deleteStrategy == DeleteStrategy.CHANGELOG_STANDARD) {
            return hologresIOClient.writeDeleteRecord(row);
        }
        // Under any other strategy an update before-image is dropped, and only its after-image is
        // written.
        return 0L;
    }

    @Override
    protected HologresJDBCWriter<RowData> createHologresJDBCWriter() {
        return HologresJDBCWriter.createTableWriter(
                param, fieldNames, fieldTypes, targetFieldNames, primarykeys, hologresTableSchema);
    }

    @Override
    protected HologresJDBCCopyWriter<RowData> createHologresJDBCCopyWriter() {
        // Asks the server how many frontends it has. A random offset spreads parallel writers over
        // them; a count of 0 or less gives offset 0 and no pinned frontend.
        int numFrontends = JDBCUtils.getNumberFrontends(param.getJdbcOptions());
        int frontendOffset = numFrontends > 0 ? new Random().nextInt(numFrontends) : 0;
        return HologresJDBCCopyWriter.createTableWriter(
                param,
                fieldNames,
                fieldTypes,
                targetFieldNames,
                primarykeys,
                numFrontends,
                frontendOffset);
    }
}
