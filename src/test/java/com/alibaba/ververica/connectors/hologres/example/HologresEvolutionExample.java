/*
 * Shows schema evolution on the sink. It builds a HologresDynamicTableSink through Flink's table
 * factory and turns evolution on. It then adds a column through the sink's schema change listener
 * and writes records tagged with the old and the new SchemaSpec in one local job.
 * HologresEvolutionTest reuses V1, V2, createSink and write, so changes here also change those
 * tests.
 */
package com.alibaba.ververica.connectors.hologres.example;

import com.alibaba.ververica.connectors.hologres.HologresTestUtils;
import com.alibaba.ververica.connectors.hologres.sink.HologresDynamicTableSink;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.table.catalog.Column;
import org.apache.flink.table.catalog.ObjectIdentifier;
import org.apache.flink.table.catalog.ResolvedCatalogTable;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.catalog.UniqueConstraint;
import org.apache.flink.table.connector.sink.EvolvingSinkFunctionProvider;
import org.apache.flink.table.connector.sink.evolution.AlterTableAddColumnEvent;
import org.apache.flink.table.data.ColumnSpec;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.SchemaSpec;
import org.apache.flink.table.data.SinkRecord;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.factories.FactoryUtil;

/**
 * The schema-evolution example: does the part of the commercial runtime's table-sync job, and no
 * more. It creates the sink, adds a column through the listener and writes records of both schemas.
 */
public class HologresEvolutionExample {
    /**
     * The schema of records written before the column is added; its columns match the sink's id
     * and name.
     */
    public static final SchemaSpec V1 =
            new SchemaSpec(
                    Arrays.asList(
                            ColumnSpec.of("id", DataTypes.INT()),
                            ColumnSpec.of("name", DataTypes.STRING())));
    /**
     * V1 plus age appended last, the column that main adds through the listener before any V2
     * record is written.
     */
    public static final SchemaSpec V2 =
            new SchemaSpec(
                    Arrays.asList(
                            ColumnSpec.of("id", DataTypes.INT()),
                            ColumnSpec.of("name", DataTypes.STRING()),
                            ColumnSpec.of("age", DataTypes.INT())));

    /** The sink of a Hologres table with columns id and name, created through the table factory. */
    public static HologresDynamicTableSink createSink(String table, String... options) {
        // id is NOT NULL because Flink requires primary key columns to be non-null.
        ResolvedSchema schema =
                new ResolvedSchema(
                        Arrays.asList(
                                Column.physical("id", DataTypes.INT().notNull()),
                                Column.physical("name", DataTypes.STRING())),
                        Collections.emptyList(),
                        UniqueConstraint.primaryKey("pk", Collections.singletonList("id")));
        // Starts from the test connection options for the table; connector=hologres makes the
        // factory lookup pick this connector.
        Map<String, String> tableOptions = HologresTestUtils.tableConfig(table).toMap();
        tableOptions.put("connector", "hologres");
        // Extra options come as key, value pairs in order, and later pairs overwrite the defaults;
        // an odd count makes the last key read past the array and throw. For example,
        // ("deleteStrategy", "NON_PK_FIELD_TO_NULL") adds one option.
        for (int i = 0; i < options.length; i += 2) {
            tableOptions.put(options[i], options[i + 1]);
        }
        CatalogTable catalogTable =
                CatalogTable.of(
                        Schema.newBuilder().fromResolvedSchema(schema).build(),
                        null,
                        Collections.emptyList(),
                        tableOptions);
        // The cast holds only when the hologres factory returns a HologresDynamicTableSink; the
        // table is resolved with the same schema and is not temporary.
        return (HologresDynamicTableSink)
                FactoryUtil.createDynamicTableSink(
                        null,
                        ObjectIdentifier.of("default_catalog", "default_database", table),
                        new ResolvedCatalogTable(catalogTable, schema),
                        new Configuration(),
                        HologresEvolutionExample.class.getClassLoader(),
                        false);
    }

    /** Runs the records through the sink function in a local Flink job. */
    public static void write(SinkFunction<SinkRecord> sinkFunction, SinkRecord... records)
            throws Exception {
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // Parallelism 1 sends every record, in the given order, through one instance of the sink
        // function.
        env.setParallelism(1);
        env.fromElements(SinkRecord.class, records).addSink(sinkFunction);
        // Blocks until the bounded job has written all records.
        env.execute();
    }

    public static void main(String[] args) throws Exception {
        HologresTestUtils.execute("DROP TABLE IF EXISTS example_users");
        HologresTestUtils.execute("CREATE TABLE example_users (id int PRIMARY KEY, name text)");
        // The order below matters: evolution is turned on, the column is added on the server, and
        // only then are records of both schemas written.
        HologresDynamicTableSink sink = createSink("example_users");
        // Called before the runtime provider is asked for, as the cast to
        // EvolvingSinkFunctionProvider below expects.
        sink.applySchemaEvolution();
        // The listener is an Optional, and get throws if the sink offers none; the event runs the
        // column addition on the server.
        sink.getSchemaChangeListener()
                .get()
                .onTableChanged(
                        new AlterTableAddColumnEvent(
                                Collections.singletonList(ColumnSpec.of("age", DataTypes.INT()))));
        // Each SinkRecord pairs its row with the schema it was built for, so one sink takes the
        // two-field V1 row and the three-field V2 row.
        write(
                ((EvolvingSinkFunctionProvider) sink.getSinkRuntimeProvider(null))
                        .createSinkFunction(),
                new SinkRecord(1, V1, GenericRowData.of(1, StringData.fromString("alice"))),
                new SinkRecord(2, V2, GenericRowData.of(2, StringData.fromString("bob"), 30)));
        HologresTestUtils.query("SELECT * FROM example_users ORDER BY id")
                .forEach(System.out::println);
    }
}
