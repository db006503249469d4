/*
 * Runs the schema-evolution write path by placing HologresEvolutionTableOutputFormat, which
 * consumes SinkRecord rows tagged with a schema id, inside the common OutputFormatSinkFunction.
 * Its helpers reach through getOutputFormat to the AbstractHologresOutputFormat base.
 */
package com.alibaba.ververica.connectors.hologres.sink;

import com.alibaba.ververica.connectors.common.sink.OutputFormatSinkFunction;
import com.alibaba.ververica.connectors.hologres.api.AbstractHologresIOClient;
import com.alibaba.ververica.connectors.hologres.api.AbstractHologresWriter;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.SinkRecord;
import org.apache.flink.util.FlinkRuntimeException;

/**
 * Sink function of evolution hologres.
 */
public class HologresEvolutionSinkFunction extends OutputFormatSinkFunction<SinkRecord> {

	private static final long serialVersionUID = 1L;

	@Deprecated
	public HologresEvolutionSinkFunction(
			HologresConnectionParam connectionParam,
			AbstractHologresWriter<SinkRecord> hologresIOClient) {
		// Uses the caller's writer instead of building one from the table schema.
		super(new HologresEvolutionTableOutputFormat(connectionParam, hologresIOClient));
	}

	public HologresEvolutionSinkFunction(
			HologresConnectionParam connectionParam,
			TableSchema tableSchema,
			Integer[] targetColumnIndexs) {
		// targetColumnIndexs is empty unless partial insert is in effect.
		super(new HologresEvolutionTableOutputFormat(connectionParam, tableSchema, targetColumnIndexs));
	}

	public void onInsertOnlyChanged(boolean isInsertOnly) {
		// Any failure while switching is rethrown unchecked, with the original exception kept as
		// cause.
		try {
			((AbstractHologresOutputFormat) getOutputFormat()).onInsertOnlyChanged(isInsertOnly);
		} catch (Exception ex) {
			throw new FlinkRuntimeException("Fail to switch status of the records, error is: ", ex);
		}
	}

	@VisibleForTesting
	public AbstractHologresIOClient getHologresIOClient() {
		// The cast holds because both constructors install a HologresEvolutionTableOutputFormat.
		return ((AbstractHologresOutputFormat) getOutputFormat()).hologresIOClient;
	}
}
