/*
 * Applies Flink schema change events to one Hologres table. For an add-column event it opens a
 * HoloClient and reads the table's current columns. It then normalizes each added column's type,
 * rejects any that already exist with an incompatible type, and sends a single ALTER TABLE
 * statement. That sequence is retried up to MAX_RETRIES times. A modify-column-type event is
 * handled only when type normalizations are configured, and it is only validated against the
 * event's own schemas, with nothing sent to Hologres; every other event raises
 * UnsupportedOperationException.
 */
package com.alibaba.ververica.connectors.hologres.sink.listener;

import com.alibaba.hologres.client.HoloClient;
import com.alibaba.hologres.client.HoloConfig;
import com.alibaba.hologres.client.exception.HoloClientException;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;
import com.alibaba.ververica.connectors.hologres.utils.PostgresTypeUtil;
import com.alibaba.ververica.connectors.hologres.utils.SchemaUtils;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.flink.table.api.Schema;
import org.apache.flink.table.api.TableException;
import org.apache.flink.table.connector.sink.evolution.AlterTableAddColumnEvent;
import org.apache.flink.table.connector.sink.evolution.AlterTableModifyColumnTypeEvent;
import org.apache.flink.table.connector.sink.evolution.SchemaChangeEvent;
import org.apache.flink.table.connector.sink.evolution.SchemaChangeListener;
import org.apache.flink.table.data.ColumnSpec;
import org.apache.flink.table.data.SchemaSpec;
import org.apache.flink.table.runtime.operators.evolution.SchemaCompatibility;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.inference.TypeNormalization;
import org.apache.flink.table.types.logical.utils.LogicalTypeCasts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Schema change listener for Hologres. */
public class HologresSchemaChangeListener implements SchemaChangeListener {

    private static final transient Logger LOG =
            LoggerFactory.getLogger(HologresSchemaChangeListener.class);
    /**
     * Used twice: as the HoloClient's own retry count and as the number of attempts made by the
     * outer loop in onTableChanged.
     */
    private static final int MAX_RETRIES = 10;

    private final JDBCOptions jdbcOptions;
    /**
     * An empty list turns off modify-type handling, so such events fall through to the
     * unsupported-event branch.
     */
    private final List<TypeNormalization> typeNormalizations;

    public HologresSchemaChangeListener(
            JDBCOptions jdbcOptions, List<TypeNormalization> typeNormalizations) {
        this.jdbcOptions = jdbcOptions;
        this.typeNormalizations = typeNormalizations;
    }

    @Override
    public void onTableChanged(SchemaChangeEvent schemaChangeEvent) {
        // Dispatch order matters: a modify-type event with no normalizations is not an add-column
        // event either, so it reaches the final else and is rejected.
        if (!typeNormalizations.isEmpty()
                && schemaChangeEvent instanceof AlterTableModifyColumnTypeEvent) {
            checkModifyColumnTypes((AlterTableModifyColumnTypeEvent) schemaChangeEvent);
        } else if (schemaChangeEvent instanceof AlterTableAddColumnEvent) {
            // The config is built once per event and shared by the fresh client that each attempt
            // creates.
            HoloConfig holoConfig = new HoloConfig();
            holoConfig.setJdbcUrl(jdbcOptions.getDbUrl());
            holoConfig.setUsername(jdbcOptions.getUsername());
            holoConfig.setPassword(jdbcOptions.getPassword());
            holoConfig.setRetryCount(MAX_RETRIES);

            for (int retryCount = 0; retryCount < MAX_RETRIES; retryCount++) {
                List<ColumnSpec> addedColumnSpecs =
                        ((AlterTableAddColumnEvent) schemaChangeEvent).getAddedColumns();
                String pgPath = jdbcOptions.getTable();
                // Each attempt opens and closes its own client, so a connection that failed on one
                // attempt is not reused on the next.
                try (HoloClient holoClient = new HoloClient(holoConfig)) {
                    // The table's columns are re-read on every attempt, so columns added by an
                    // earlier partial attempt or by someone else are seen before the check runs.
                    Map<String, DataType> tableColumns = getTableAllColumns(holoClient, pgPath);
                    List<ColumnSpec> filteredColumnSpecs =
                            checkAddedColumns(pgPath, tableColumns, addedColumnSpecs);
                    // checkAddedColumns maps every inferred column to one output entry, so this
                    // list is empty only when the inferred schema has no columns.
                    if (filteredColumnSpecs.isEmpty()) {
                        LOG.info(
                                "All added columns {} already exist in hologres table {}",
                                addedColumnSpecs,
                                pgPath);
                        return;
                    }
                    // Columns already in the table stay in the list; the generated DDL uses IF NOT
                    // EXISTS so those entries leave the table unchanged.
                    executeDdl(holoClient, pgPath, filteredColumnSpecs);
                    return;
                } catch (InterruptedException e) {
                    // An interrupt, e.g. on cancellation, aborts the change instead of a retry.
                    throw new RuntimeException(e);
                } catch (HoloClientException
                        | ExecutionException
                        | SQLException e) {
                    // retryCount is zero-based, so the first failure logs 0.
                    LOG.error(
                            "Add columns {} to hologres table {} occur exception, retry times = {}.",
                            addedColumnSpecs,
                            pgPath,
                            retryCount,
                            e);
                    // The failure with retryCount 9 is the tenth attempt, and the loop stops there
                    // by throwing instead of sleeping.
                    if (retryCount >= (MAX_RETRIES - 1)) {
                        throw new RuntimeException(
                                String.format(
                                        "Add columns %s to hologres table %s failed, retry more than max retry times %s.",
                                        addedColumnSpecs, pgPath, MAX_RETRIES),
                                e);
                    }
                    try {
                        // The delay grows linearly: 0 ms after the first failure, then 1 s, 2 s,
                        // up to 8 s after the ninth, which adds up to 36 s of waiting at most.
                        Thread.sleep(1000 * retryCount);
                    } catch (InterruptedException e1) {
                        throw new RuntimeException(e1);
                    }
                }
            }
        } else {
            // Also reached by modify-type events when no type normalizations are configured.
            throw new UnsupportedOperationException(
                    String.format(
                            "Current only supports add column event, the schema change event is %s.",
                            schemaChangeEvent.toString()));
        }
    }

    /**
     * Fetches the table schema through the client, converts it to a Flink Schema and returns a map
     * from column name to data type; the cast assumes every converted column is an unresolved
     * physical column.
     */
    private Map<String, DataType> getTableAllColumns(HoloClient holoClient, String pgPath)
            throws HoloClientException, InterruptedException, ExecutionException, SQLException {
        Schema schema = SchemaUtils.convertToFlinkSchema(holoClient.getTableSchema(pgPath, true));
        Map<String, DataType> columns = new HashMap<>();
        schema.getColumns()
                .forEach(
                        col ->
                                columns.put(
                                        col.getName(),
                                        (DataType)
                                                ((Schema.UnresolvedPhysicalColumn) col)
                                                        .getDataType()));
        return columns;
    }

    /**
     * Runs the added columns through SchemaUtils.inferTableSchema, normalizes each resulting type
     * and returns them as ColumnSpecs. It throws TableException on the first column that already
     * exists with a type that cannot be used without a cast.
     */
    private List<ColumnSpec> checkAddedColumns(
            String pgPath,
            Map<String, DataType> tableColumns,
            List<ColumnSpec> addedColumnSpecs) {
        Schema.Builder builder = Schema.newBuilder();
        addedColumnSpecs.forEach(col -> builder.column(col.getName(), col.getDataType()));
        Schema inferredColumn = SchemaUtils.inferTableSchema(builder.build());
        return inferredColumn.getColumns().stream()
                .map(
                        columnSpec -> {
                            // check whether the column is already exist and its type
                            // is consistent
                            String columnName = columnSpec.getName();
                            // Normalization runs before the comparison, so both the existence
                            // check and the DDL use the normalized type, not the type given in the
                            // event.
                            DataType normalizedDataType =
                                    SchemaCompatibility.getNormalizedDataType(
                                            (DataType)
                                                    ((Schema.UnresolvedPhysicalColumn) columnSpec)
                                                            .getDataType(),
                                            typeNormalizations);

                            if (tableColumns.containsKey(columnName)) {
                                // The new type must be usable as the table's type with no cast.
                                // For example, NOT NULL INT against a nullable INT column passes,
                                // while INT against BIGINT throws.
                                if (!LogicalTypeCasts.supportsAvoidingCast(
                                        normalizedDataType.getLogicalType(),
                                        tableColumns.get(columnName).getLogicalType())) {
                                    throw new TableException(
                                            String.format(
                                                    "The added column %s already exists in hologres table %s, "
                                                            + "but the type is not consistent with type %s in hologres.",
                                                    columnSpec, pgPath, tableColumns.get(columnName)));
                                }
                            }
                            // A compatible existing column is returned as well, not dropped.
                            return ColumnSpec.of(columnName, normalizedDataType);
                        })
                .collect(Collectors.toList());
    }

    /**
     * Validates, without touching Hologres, that every column of the original schema is still in
     * the new schema with the same normalized type. A type change is therefore accepted only when
     * the normalizations map the old and new types to one result. Columns present only in the new
     * schema are not checked.
     */
    private void checkModifyColumnTypes(AlterTableModifyColumnTypeEvent schemaChangeEvent) {
        SchemaSpec originalSchema = schemaChangeEvent.getOriginalSchema();
        SchemaSpec newSchema = schemaChangeEvent.getNewSchema();

        originalSchema
                .getColumns()
                .forEach(
                        originalColumn -> {
                            // check whether the modified column is already exist
                            String columnName = originalColumn.getName();
                            DataType originalNormalizedDataType =
                                    SchemaCompatibility.getNormalizedDataType(
                                            originalColumn.getDataType(), typeNormalizations);

                            // A column that is missing from the new schema, for example a renamed
                            // or dropped one, fails here as well.
                            if (newSchema.getColumn(columnName).isPresent()) {
                                ColumnSpec newColumn = newSchema.getColumn(columnName).get();
                                DataType newNormalizedDataType =
                                        SchemaCompatibility.getNormalizedDataType(
                                                newColumn.getDataType(), typeNormalizations);
                                // The check is plain equality after normalization, so two types
                                // that normalize identically pass even if the raw types differ.
                                if (!newNormalizedDataType.equals(originalNormalizedDataType)) {
                                    throw new TableException(
                                            String.format(
                                                    "Could not modify column %s from DataType %s (normalized to %s) to %s (normalized to %s)",
                                                    columnName,
                                                    originalColumn.getDataType(),
                                                    originalNormalizedDataType,
                                                    newColumn.getDataType(),
                                                    newNormalizedDataType));
                                }
                            } else {
                                throw new TableException(
                                        String.format(
                                                "The modify column %s not exists in new Schema.",
                                                columnName));
                            }
                        });
    }

    /**
     * Builds the DDL and runs it through the client's sql callback. get() blocks until it
     * finishes, so a failed statement surfaces here, typically as an ExecutionException, which the
     * caller's retry loop catches.
     */
    private void executeDdl(HoloClient holoClient, String pgPath, List<ColumnSpec> addedColumnSpecs)
            throws HoloClientException, InterruptedException, ExecutionException {

        String ddl = getAddColumnsDdl(pgPath, addedColumnSpecs);
        holoClient
                .sql(
                        conn -> {
                            // try-with-resources closes the statement even when execute throws.
                            try (Statement stat = conn.createStatement()) {
                                LOG.info(
                                        "Preparing add column to hologres table {}, ddl {}",
                                        pgPath,
                                        ddl);
                                stat.execute(ddl);
                            }
                            // The callback's result is not used; null only completes the future.
                            return null;
                        })
                .get();
        LOG.info("Add column to hologres table {} success, ddl {}", pgPath, ddl);
    }

    /**
     * Joins one clause per column with commas. For example, columns a and b"c on table t give
     * ALTER TABLE t ADD COLUMN IF NOT EXISTS "a" <type>,ADD COLUMN IF NOT EXISTS "b""c" <type>,
     * with each type taken from PostgresTypeUtil.toPostgresType.
     */
    private String getAddColumnsDdl(String pgPath, List<ColumnSpec> addedColumnSpecs) {

        // double quotes inside a quoted identifier are escaped by doubling them
        String addColumnsDdl =
                addedColumnSpecs.stream()
                        .map(
                                columnSpec ->
                                        String.format(
                                                "ADD COLUMN IF NOT EXISTS \"%s\" %s",
                                                columnSpec.getName().replace("\"", "\"\""),
                                                PostgresTypeUtil.toPostgresType(
                                                        columnSpec.getDataType())))
                        .collect(Collectors.joining(","));

        // Column names are quoted above, but pgPath is inserted as-is, so it must already be in a
        // form the SQL parser accepts.
        return String.format("ALTER TABLE %s %s", pgPath, addColumnsDdl);
    }
}
