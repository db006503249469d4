/*
 * Builds the Hologres table sink that the Flink planner configures and turns into a runtime sink
 * function. The planner first applies static partitions and schema evolution, which set flags and
 * partition info. Then it calls getChangelogMode and getSinkRuntimeProvider.
 * getSinkRuntimeProvider reduces target columns to flat indexes and then takes one of two paths.
 * With schema evolution on, it returns an evolving provider around HologresEvolutionSinkFunction.
 * Otherwise it loads the physical Hologres schema, runs the partition, copy-mode and
 * delete-strategy checks, and wraps HologresSinkFunction. The flags must be applied before the
 * provider is requested; copy carries them to the new instance.
 */
package com.alibaba.ververica.connectors.hologres.sink;

import com.alibaba.ververica.connectors.hologres.api.HologresTableSchema;
import com.alibaba.ververica.connectors.hologres.config.DeleteStrategy;
import com.alibaba.ververica.connectors.hologres.config.HologresConfigs;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.SDKMode;
import com.alibaba.ververica.connectors.hologres.sink.listener.HologresSchemaChangeListener;
import com.alibaba.ververica.connectors.hologres.utils.HologresUtils;
import com.alibaba.ververica.connectors.hologres.utils.JDBCUtils;
import com.alibaba.ververica.connectors.hologres.utils.SchemaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.api.constraints.UniqueConstraint;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.sink.EvolvingSinkFunctionProvider;
import org.apache.flink.table.connector.sink.SinkFunctionProvider;
import org.apache.flink.table.connector.sink.abilities.SupportsPartitioning;
import org.apache.flink.table.connector.sink.abilities.SupportsSchemaEvolutionWriting;
import org.apache.flink.table.connector.sink.evolution.SchemaChangeListener;
import org.apache.flink.table.types.inference.TypeNormalization;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hologres table sink.
 */
public class HologresDynamicTableSink implements DynamicTableSink, SupportsSchemaEvolutionWriting, SupportsPartitioning {

	private static final Logger LOG = LoggerFactory.getLogger(HologresDynamicTableSink.class);
	/**
	 * Set by applySchemaEvolution; selects the SinkRecord path, which loads no Hologres schema and
	 * runs none of the verify checks.
	 */
	private boolean enableSchemaEvolution = false;
	/**
	 * Set by applyStaticPartition; makes the writer create missing partition tables and requires
	 * the partition key to match the Hologres table.
	 */
	private boolean enableStaticPartition = false;
	private boolean enableTypeNormalization;
	/**
	 * f0 is the static partition column name and f1 its value; both stay null until
	 * applyStaticPartition runs.
	 */
	private final Tuple2<String, String> partitionInfo;

	private final String sqlTableName;
	private final TableSchema tableSchema;
	private final ReadableConfig tableProperties;
	private final ReadableConfig configuration;

	private final HologresConnectionParam connectionParam;
	/**
	 * True only for the JDBC_COPY SDK mode; narrows the changelog mode and adds the copy-mode
	 * checks.
	 */
	private boolean jdbcCopy;
	/**
	 * Only when true are the statement's target columns passed on to the writers; otherwise they
	 * receive an empty index array.
	 */
	private boolean enablePartialInsert;

	public HologresDynamicTableSink(
		String sqlTableName,
		TableSchema schema,
		ReadableConfig tableConfig,
		ReadableConfig configuration) {
		this.sqlTableName = sqlTableName;
		tableSchema = Preconditions.checkNotNull(schema);
		tableProperties = Preconditions.checkNotNull(tableConfig);
		// Built from both the table options and the global configuration, and later mutated by
		// getSinkRuntimeProvider before being shared with the sink function.
		connectionParam = new HologresConnectionParam(tableProperties, configuration);
		partitionInfo = new Tuple2<>();
		this.jdbcCopy = SDKMode.JDBC_COPY == HologresUtils.getSDKMode(tableProperties);
		enableTypeNormalization = connectionParam.isEnableTypeNormalization();
		this.enablePartialInsert = connectionParam.isEnablePartialInsert();
		this.configuration = configuration;
	}

	@Override
	public ChangelogMode getChangelogMode(ChangelogMode requestedMode) {
		// Copy mode declares only INSERT and UPDATE_AFTER, so the planner never sends deletes or
		// update-befores here; other modes accept upserts.
		if (jdbcCopy) {
			return ChangelogMode.newBuilder()
				.addContainedKind(RowKind.INSERT)
				.addContainedKind(RowKind.UPDATE_AFTER)
				.build();
		}
		return ChangelogMode.upsert();
	}

	@Override
	public SinkRuntimeProvider getSinkRuntimeProvider(Context context) {
		// Stays empty unless partial insert is enabled and the planner reports target columns.
		Integer[] targetColumnIndexs = new Integer[0];
		if (Objects.nonNull(context)) {
			Optional<int[][]> targetColumns = context.getTargetColumns();
			if (enablePartialInsert && targetColumns.isPresent()) {
				targetColumnIndexs = new Integer[targetColumns.get().length];
				for (int i = 0; i < targetColumns.get().length; i++) {
					// Each target column is an index path, and a one-element path is a top-level
					// column: {{0},{2}} becomes [0, 2], while a nested path such as {1, 0} throws.
					int column[] = targetColumns.get()[i];
					if (column.length != 1) {
						throw new ValidationException("Hologres sink table doesn’t support nested columns when enabling partial insert.");
					}
					targetColumnIndexs[i] = column[0];
				}
			}

		}

		if (enableStaticPartition) {
			// Set here, before either sink function is built, because both receive this same
			// connectionParam object.
			connectionParam.setCreateMissingPartTable(true);
		}

		if (enableSchemaEvolution) {
			// Strategies that need a primary key are refused on this path, which fetches no
			// Hologres schema to compare keys against.
			if (DeleteStrategy.requiresPrimaryKey(connectionParam.getDeleteStrategy())) {
				throw new IllegalArgumentException("CDAS & CTAS statement does not support such delete strategy: NON_PK_FIELD_TO_NULL and DELETE_ROW_ON_PK now.");
			}
			Integer parallelism = tableProperties.get(HologresConfigs.SINK_PARALLELISM);
			return EvolvingSinkFunctionProvider.of(
				new HologresEvolutionSinkFunction(connectionParam, tableSchema, targetColumnIndexs),
				parallelism
			);
		} else {
			// Fetched once, then used by every check below and handed to the sink function.
			HologresTableSchema hologresTableSchema = HologresTableSchema.get(connectionParam);

			if (enableStaticPartition) {
				verifyStaticPartition(hologresTableSchema);
			}
			if (jdbcCopy) {
				verifyJdbcCopy(hologresTableSchema);
			}
			// Runs on every non-evolution path, after the partition and copy-mode checks.
			verifyDeletionStrategy(tableSchema, hologresTableSchema);
			return SinkFunctionProvider.of(
				new HologresSinkFunction(connectionParam, tableSchema, targetColumnIndexs, hologresTableSchema),
				tableProperties.get(HologresConfigs.SINK_PARALLELISM)
			);
		}
	}

	@Override
	public DynamicTableSink copy() {
		// The constructor re-derives connectionParam, jdbcCopy, partial insert and type
		// normalization from the same options; the planner-applied flags are then copied across.
		HologresDynamicTableSink copiedSink = new HologresDynamicTableSink(sqlTableName, tableSchema, tableProperties, configuration);
		copiedSink.enableSchemaEvolution = enableSchemaEvolution;
		copiedSink.enableStaticPartition = enableStaticPartition;
		copiedSink.enableTypeNormalization = enableTypeNormalization;
		copiedSink.jdbcCopy = jdbcCopy;
		// Fields are copied into the copy's own final tuple rather than sharing this instance's
		// tuple.
		copiedSink.partitionInfo.f0 = partitionInfo.f0;
		copiedSink.partitionInfo.f1 = partitionInfo.f1;
		return copiedSink;
	}

	@Override
	public String asSummaryString() {
		return "Hologres-" + sqlTableName;
	}

	@Override
	public void applySchemaEvolution() {
		this.enableSchemaEvolution = true;
	}

	@Override
	public Optional<SchemaChangeListener> getSchemaChangeListener() {
		// Built from the table's JDBC options; the normalization list is empty when type
		// normalization is off.
		return Optional.of(new HologresSchemaChangeListener(JDBCUtils.getJDBCOptions(tableProperties),
			getTypeNormalizations()));
	}

	@Override
	public void applyStaticPartition(Map<String, String> partition) {
		// Exactly one key is accepted: {region=east} sets f0 to "region" and f1 to "east", while
		// an empty or two-key map throws.
		if (partition.size() != 1) {
			throw new RuntimeException("Hologres partition table only support one column as the partition key for now.");
		}
		this.enableStaticPartition = true;
		partition.forEach((key, value) -> {
			this.partitionInfo.f0 = key;
			this.partitionInfo.f1 = value;
		});
	}

	public List<TypeNormalization> getTypeNormalizations() {
		// Returns an empty list when type normalization is disabled.
		return enableTypeNormalization ? SchemaUtils.getTypeNormalizations() : Collections.emptyList();
	}

	@VisibleForTesting
	public HologresConnectionParam getConnectionParam() {
		return connectionParam;
	}

	private void verifyDeletionStrategy(TableSchema tableSchema, HologresTableSchema hologresTableSchema) {
		List<String> flinkPrimaryKeys = new ArrayList<>();
		// Without a Flink primary key the list stays empty, which fails any strategy that requires
		// a key.
		if (tableSchema.getPrimaryKey().isPresent()) {
			flinkPrimaryKeys = tableSchema.getPrimaryKey().get().getColumns();
		}
		List<String> holoPrimaryKeys = Arrays.asList(hologresTableSchema.get().getPrimaryKeys());
		DeleteStrategy deleteStrategy = connectionParam.getDeleteStrategy();

		if (DeleteStrategy.requiresPrimaryKey(deleteStrategy)) {
			if (flinkPrimaryKeys.isEmpty()) {
				throw new IllegalArgumentException("Primary key is not allowed to be empty when delete strategy is " + deleteStrategy);
			} else {
				// Compared as multisets, ignoring order: Flink keys [b, a] match Hologres keys [a,
				// b], but [a] against [a, b] throws.
				if (!CollectionUtils.isEqualCollection(flinkPrimaryKeys, holoPrimaryKeys)) {
					throw new IllegalArgumentException(String.format("Primary keys of flink ddl and hologres table must be same when deletion strategy is %s. While primary keys of flink ddl is %s,  primary keys of  hologres is %s", deleteStrategy, flinkPrimaryKeys, holoPrimaryKeys));
				}
			}
		}
	}

	private void verifyJdbcCopy(HologresTableSchema hologresTableSchema) {
		// Copy mode rejects writes into a partition parent table.
		if (hologresTableSchema.get().isPartitionParentTable()) {
			throw new ValidationException("Hologres jdbc copy mode does not support write parent table.");
		}
		if (DeleteStrategy.NON_PK_FIELD_TO_NULL.equals(connectionParam.getDeleteStrategy())) {
			throw new ValidationException("jdbc copy mode does not support delete as null record, will expose later");
		}
		// A keyed table under bulk load only logs a warning and does not stop the job.
		if (connectionParam.isBulkLoad() && HologresTableSchema.get(connectionParam).get().getPrimaryKeys().length > 0) {
			LOG.warn("Hologres bulk load mode is recommended to write a table without primary key.");
		}
	}

	private void verifyStaticPartition(HologresTableSchema hologresTableSchema) {
		String partitionColumnName = hologresTableSchema.getPartitionColumnName();
		// A null partition column means the Hologres table is not partitioned, so a static
		// partition cannot apply.
		if (partitionColumnName == null) {
			throw new ValidationException(String.format("hologres table %s is not a partition parent table!", hologresTableSchema.get().getTableName()));
		} else if (!partitionColumnName.equals(partitionInfo.f0)) {
			throw new ValidationException(String.format("Partition key in hologres physical table %s is not consistent " +
				"with flink DDL, partition key in hologres table is [%s], flink DDL is [%s].", hologresTableSchema.get().getTableName(), partitionColumnName, partitionInfo.f0));
		}
	}
}
