/*
 * Writes SinkRecord rows on the schema-evolution path. writeData flushes buffered writes whenever
 * a record arrives with a schema id different from the last one. It then sends inserts and
 * update-afters to writeAddRecord, and deletes and update-befores to writeDeleteRecord only under
 * CHANGELOG_STANDARD. All other rows are dropped. The two factory overrides supply
 * SinkRecord-typed JDBC and JDBC-copy writers for the chosen SDK mode.
 */
package com.alibaba.ververica.connectors.hologres.sink;

import com.alibaba.ververica.connectors.hologres.api.AbstractHologresWriter;
import com.alibaba.ververica.connectors.hologres.config.DeleteStrategy;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.jdbc.HologresJDBCWriter;
import com.alibaba.ververica.connectors.hologres.jdbc.copy.HologresJDBCCopyWriter;
import com.alibaba.ververica.connectors.hologres.utils.JDBCUtils;

import java.io.IOException;
import java.util.Random;

import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.SinkRecord;
import org.apache.flink.types.RowKind;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outputformat for hologres with evolution schema.
 */
public class HologresEvolutionTableOutputFormat extends AbstractHologresOutputFormat<SinkRecord> {

	private static final transient Logger LOG = LoggerFactory.getLogger(HologresEvolutionTableOutputFormat.class);

	/**
	 * Schema id of the last record written; starting at 0 means a first record with a nonzero id
	 * flushes an empty buffer.
	 */
	private int currentSchemaId = 0;

	@Deprecated
	public HologresEvolutionTableOutputFormat(
			HologresConnectionParam param,
			AbstractHologresWriter<SinkRecord> hologresIOClient) {
		// Keeps the given writer instead of creating one for the SDK mode.
		super(param, hologresIOClient);
	}

	public HologresEvolutionTableOutputFormat(
			HologresConnectionParam param,
			TableSchema tableSchema,
			Integer[] targetColumnIndexs) {
		super(param, tableSchema, targetColumnIndexs);
		// Chosen by the configured SDK mode.
		this.hologresIOClient = createHologresWriter(param.getSDKMode());
	}

	public long writeData(SinkRecord sinkRecord) throws IOException {
		long writtenBytes;
		RowKind kind = sinkRecord.getRow().getRowKind();
		//flush & switch data structure if the schema id of record is not equal to current.
		if (currentSchemaId != sinkRecord.getSchemaId()) {
			currentSchemaId = sinkRecord.getSchemaId();
			hologresIOClient.flush();
		}
		if (kind.equals(RowKind.INSERT) || kind.equals(RowKind.UPDATE_AFTER)) {
			writtenBytes = hologresIOClient.writeAddRecord(sinkRecord);
		} else if ((kind.equals(RowKind.DELETE) || kind.equals(RowKind.UPDATE_BEFORE))
				&& DeleteStrategy.CHANGELOG_STANDARD.equals(deleteStrategy)) {
			writtenBytes = hologresIOClient.writeDeleteRecord(sinkRecord);
		} else {
			//no write
			writtenBytes = 0L;
			LOG.debug("Ignore sinkRecord {}.", sinkRecord);
		}

		// Returns the writer's reported size, or 0 for ignored rows.
		return writtenBytes;
	}

	@Override
	protected HologresJDBCWriter<SinkRecord> createHologresJDBCWriter() {
		return HologresJDBCWriter.createSinkRecordWriter(
				param,
				targetFieldNames,
				primarykeys);
	}

	@Override
	protected HologresJDBCCopyWriter<SinkRecord> createHologresJDBCCopyWriter() {

		// Uses a random offset modulo the frontend count as the starting frontend; with no
		// frontends reported the offset is 0.
		int numFrontends = JDBCUtils.getNumberFrontends(param.getJdbcOptions());
		int frontendOffset = numFrontends > 0 ? Math.abs(new Random().nextInt()) % numFrontends : 0;

		return HologresJDBCCopyWriter.createSinkRecordWriter(
				param,
				targetFieldNames,
				primarykeys,
				numFrontends,
				frontendOffset);

	}
}
