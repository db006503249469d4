/*
 * Exposes a Hologres table to Flink SQL as a scan source over its binlog. The changelog mode
 * follows the connection parameters: insert-only outside CDC mode, upsert for an upsert source,
 * and otherwise all four row kinds. getScanRuntimeProvider hands the schema, the table properties
 * and the startup settings to a new HologresBinlogSource. copy builds a new instance that shares
 * the same field references.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source;

import com.alibaba.ververica.connectors.hologres.binlog.StartupMode;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;

import java.util.Collections;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.connector.source.SourceProvider;
import org.apache.flink.types.RowKind;

/** The Hologres table of Flink SQL as a source: it reads the table's binlog. */
public class HologresBinlogTableSource implements ScanTableSource {
    /**
     * Used in the summary string and passed to the source.
     */
    private final String sqlTableName;
    private final TableSchema tableSchema;
    private final Configuration tableProperties;
    private final HologresConnectionParam connectionParam;
    /**
     * Takes effect only when the startup mode is TIMESTAMP.
     */
    private final long startTimeInMs;

    public HologresBinlogTableSource(
            String sqlTableName,
            TableSchema tableSchema,
            Configuration tableProperties,
            HologresConnectionParam connectionParam,
            long startTimeInMs) {
        this.sqlTableName = sqlTableName;
        this.tableSchema = tableSchema;
        this.tableProperties = tableProperties;
        this.connectionParam = connectionParam;
        this.startTimeInMs = startTimeInMs;
    }

    @Override
    public ChangelogMode getChangelogMode() {
        if (!connectionParam.isCdcMode()) {
            // Outside CDC mode, every binlog entry is emitted as an insert.
            return ChangelogMode.insertOnly();
        }
        // Upsert mode carries no UPDATE_BEFORE rows; the other CDC mode emits inserts, both halves
        // of an update and deletes.
        return connectionParam.isUpsertSource()
                ? ChangelogMode.upsert()
                : ChangelogMode.newBuilder()
                        .addContainedKind(RowKind.INSERT)
                        .addContainedKind(RowKind.UPDATE_BEFORE)
                        .addContainedKind(RowKind.UPDATE_AFTER)
                        .addContainedKind(RowKind.DELETE)
                        .build();
    }

    @Override
    public ScanRuntimeProvider getScanRuntimeProvider(ScanContext context) {
        StartupMode startupMode = connectionParam.getBinlogStartupMode();
        return SourceProvider.of(
                new HologresBinlogSource(
                        connectionParam,
                        tableSchema,
                        tableProperties,
                        connectionParam.getJdbcOptions(),
                        startupMode == StartupMode.TIMESTAMP ? startTimeInMs : 0,
                        startupMode,
                        sqlTableName,
                        null,
                        -1,
                        Collections.emptySet()));
    }

    @Override
    public DynamicTableSource copy() {
        // Passes the same field references; nothing is deep-copied.
        return new HologresBinlogTableSource(
                sqlTableName, tableSchema, tableProperties, connectionParam, startTimeInMs);
    }

    @Override
    public String asSummaryString() {
        return "Hologres-" + sqlTableName;
    }
}
