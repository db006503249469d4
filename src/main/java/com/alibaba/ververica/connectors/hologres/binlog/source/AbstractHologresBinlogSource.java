/*
 * Abstract base for an unbounded Flink Source that produces RowData from Hologres binlog splits.
 * The constructor derives the produced row type and the field name and type arrays from the table
 * schema. It also stores the connection, table properties, JDBC options, start time, startup mode,
 * filter and limit for subclasses. Fresh and restored enumerators are both
 * HologresSourceEnumerator instances built from the same JDBC options, start time and startup
 * mode. The restored one also receives the assignment held in checkpointed state. Subclasses
 * supply only the reader, while split and enumerator-state serialization is fixed here.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source;

import com.alibaba.ververica.connectors.hologres.binlog.StartupMode;
import com.alibaba.ververica.connectors.hologres.binlog.source.enumerator.HologresSourceEnumState;
import com.alibaba.ververica.connectors.hologres.binlog.source.enumerator.HologresSourceEnumStateSerializer;
import com.alibaba.ververica.connectors.hologres.binlog.source.enumerator.HologresSourceEnumerator;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplit;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplitSerializer;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.connector.source.Boundedness;
import org.apache.flink.api.connector.source.Source;
import org.apache.flink.api.connector.source.SourceReader;
import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.DataType;

/** A {@link Source} for Hologres binlog. */
public abstract class AbstractHologresBinlogSource
        implements Source<RowData, HologresBinlogInputSplit, HologresSourceEnumState>,
                ResultTypeQueryable<RowData> {
    /**
     * Left non-final, unlike the other fields, though the constructor here is its only assignment.
     */
    protected TypeInformation<RowData> rowTypeInfo;
    protected final HologresConnectionParam connectionParam;
    protected final Configuration tableProperties;
    protected final JDBCOptions jdbcOptions;
    /**
     * Only the enumerator uses the start time and the startup mode in this class.
     */
    protected final long startTimeInMs;
    protected final StartupMode startupMode;
    protected final String[] fieldNames;
    protected final DataType[] fieldTypes;
    /**
     * The filter and the limit are only stored here; HologresBinlogSource hands them to whichever
     * split reader it builds.
     */
    protected final String filterPredicate;
    protected final long limit;

    public AbstractHologresBinlogSource(
            HologresConnectionParam connectionParam,
            TableSchema tableSchema,
            Configuration tableProperties,
            JDBCOptions jdbcOptions,
            long startTimeInMs,
            StartupMode startupMode,
            String filterPredicate,
            long limit) {
        // Built from the schema's full row data type, so produced rows follow the schema's column
        // order, matching fieldNames and fieldTypes.
        this.rowTypeInfo = InternalTypeInfo.of(tableSchema.toRowDataType().getLogicalType());
        this.connectionParam = connectionParam;
        this.tableProperties = tableProperties;
        this.jdbcOptions = jdbcOptions;
        this.startTimeInMs = startTimeInMs;
        this.startupMode = startupMode;

        // fieldNames and fieldTypes are parallel arrays indexed by column position.
        this.fieldNames = tableSchema.getFieldNames();
        this.fieldTypes = tableSchema.getFieldDataTypes();
        this.filterPredicate = filterPredicate;
        this.limit = limit;
    }

    @Override
    public Boundedness getBoundedness() {
        // The source never reports an end, so the job keeps reading the binlog until cancelled.
        return Boundedness.CONTINUOUS_UNBOUNDED;
    }

    @Override
    public abstract SourceReader<RowData, HologresBinlogInputSplit> createReader(
            SourceReaderContext sourceReaderContext) throws Exception;

    @Override
    public SplitEnumerator<HologresBinlogInputSplit, HologresSourceEnumState> createEnumerator(
            SplitEnumeratorContext<HologresBinlogInputSplit> splitEnumeratorContext)
            throws Exception {
        // Fresh start: there is no prior assignment, so the enumerator begins from the configured
        // startup mode and start time.
        return new HologresSourceEnumerator(
                splitEnumeratorContext, jdbcOptions, startTimeInMs, startupMode);
    }

    @Override
    public SplitEnumerator<HologresBinlogInputSplit, HologresSourceEnumState> restoreEnumerator(
            SplitEnumeratorContext<HologresBinlogInputSplit> splitEnumeratorContext,
            HologresSourceEnumState hologresSourceEnumState)
            throws Exception {
        // Restore path: same arguments as createEnumerator plus the current assignment taken from
        // the checkpointed enum state.
        return new HologresSourceEnumerator(
                splitEnumeratorContext,
                jdbcOptions,
                startTimeInMs,
                startupMode,
                hologresSourceEnumState.getCurrentAssignment());
    }

    @Override
    public SimpleVersionedSerializer<HologresBinlogInputSplit> getSplitSerializer() {
        // Flink uses this serializer for splits in reader checkpoints and for splits moved between
        // enumerator and readers, so its format must match what earlier checkpoints wrote.
        return new HologresBinlogInputSplitSerializer();
    }

    @Override
    public SimpleVersionedSerializer<HologresSourceEnumState>
            getEnumeratorCheckpointSerializer() {
        // Writes and reads HologresSourceEnumState, the object restoreEnumerator receives on
        // recovery.
        return new HologresSourceEnumStateSerializer();
    }

    @Override
    public TypeInformation<RowData> getProducedType() {
        // Returns the InternalTypeInfo built in the constructor from the table schema.
        return rowTypeInfo;
    }
}
