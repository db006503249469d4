/*
 * Drives the sink's schema change listener and evolving sink against table evo_t, which setUp
 * recreates before each test with columns id, name and big. It checks which column additions and
 * type changes reach the server and which are refused, with what exception class. The
 * enableTypeNormalization option decides this: without it a type change and a clashing addition
 * are refused, with it both pass. A last pair of tests writes records of both schemas after a
 * column is added and checks a refused delete strategy.
 */
package com.alibaba.ververica.connectors.hologres.sink;

import com.alibaba.ververica.connectors.hologres.example.HologresEvolutionExample;

import java.util.Arrays;
import java.util.Collections;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableException;
import org.apache.flink.table.connector.sink.EvolvingSinkFunctionProvider;
import org.apache.flink.table.connector.sink.evolution.AlterTableAddColumnEvent;
import org.apache.flink.table.connector.sink.evolution.AlterTableModifyColumnTypeEvent;
import org.apache.flink.table.connector.sink.evolution.SchemaChangeEvent;
import org.apache.flink.table.connector.sink.evolution.SchemaChangeListener;
import org.apache.flink.table.data.ColumnSpec;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.SchemaSpec;
import org.apache.flink.table.data.SinkRecord;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.types.RowKind;
import org.junit.Before;
import org.junit.Test;

import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.execute;
import static com.alibaba.ververica.connectors.hologres.HologresTestUtils.query;
import static com.alibaba.ververica.connectors.hologres.example.HologresEvolutionExample.V1;
import static com.alibaba.ververica.connectors.hologres.example.HologresEvolutionExample.V2;
import static com.alibaba.ververica.connectors.hologres.example.HologresEvolutionExample.createSink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Schema evolution on the server stand-in: the listener and the evolving sink. */
public class HologresEvolutionTest {

    @Before
    public void setUp() throws Exception {
        // A fresh table per test keeps columns added by one test out of the next.
        execute("DROP TABLE IF EXISTS evo_t");
        execute("CREATE TABLE evo_t (id int PRIMARY KEY, name text, big int8)");
    }

    /**
     * Builds a new sink each call, with enableTypeNormalization set as given, and returns its
     * listener.
     */
    private static SchemaChangeListener listener(boolean normalization) {
        return createSink("evo_t", "enableTypeNormalization", String.valueOf(normalization))
                .getSchemaChangeListener()
                .get();
    }

    private static AlterTableAddColumnEvent add(String name, DataType type) {
        return new AlterTableAddColumnEvent(Collections.singletonList(ColumnSpec.of(name, type)));
    }

    /**
     * Every type change targets the column big.
     */
    private static AlterTableModifyColumnTypeEvent modify(DataType from, DataType to) {
        return new AlterTableModifyColumnTypeEvent(
                new SchemaSpec(Collections.singletonList(ColumnSpec.of("big", from))),
                new SchemaSpec(Collections.singletonList(ColumnSpec.of("big", to))));
    }

    /**
     * Checks the exact exception class, not a subclass; fail's AssertionError is no
     * RuntimeException, so an accepted event still fails the test.
     */
    private static void assertRefused(
            SchemaChangeListener listener, SchemaChangeEvent event, Class<?> expected) {
        try {
            listener.onTableChanged(event);
            fail("must be refused: " + event);
        } catch (RuntimeException e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void testAddColumns() throws Exception {
        SchemaChangeListener listener = listener(false);
        // age is new, while name already exists as text.
        listener.onTableChanged(
                new AlterTableAddColumnEvent(
                        Arrays.asList(
                                ColumnSpec.of("age", DataTypes.TINYINT()),
                                ColumnSpec.of("name", DataTypes.STRING()))));
        // age is appended with TINYINT stored as smallint, and name appears once: adding an
        // existing column of the same type changes nothing.
        assertEquals(
                Arrays.asList("id,integer", "name,text", "big,bigint", "age,smallint"),
                query(
                        "SELECT column_name, data_type FROM information_schema.columns WHERE table_name = 'evo_t' ORDER BY ordinal_position"));
        // big is int8 on the server, so adding it as INT clashes; without normalization that is a
        // TableException.
        assertRefused(listener, add("big", DataTypes.INT()), TableException.class);
        // Without normalization any type change is unsupported.
        assertRefused(
                listener,
                modify(DataTypes.INT(), DataTypes.BIGINT()),
                UnsupportedOperationException.class);

        // With normalization the same clashing addition passes without an exception.
        listener(true).onTableChanged(add("big", DataTypes.INT()));
    }

    @Test
    public void testModifyColumnTypes() {
        SchemaChangeListener listener = listener(true);
        // With normalization INT to BIGINT passes, while INT to STRING is still refused with
        // TableException.
        listener.onTableChanged(modify(DataTypes.INT(), DataTypes.BIGINT()));
        assertRefused(listener, modify(DataTypes.INT(), DataTypes.STRING()), TableException.class);
    }

    @Test
    public void testSinkRecordsAcrossSchemaChange() throws Exception {
        HologresDynamicTableSink sink = createSink("evo_t");
        sink.applySchemaEvolution();
        sink.getSchemaChangeListener().get().onTableChanged(add("age", DataTypes.INT()));
        // A V2 delete for id 1; with the rows below, only id 2 should remain.
        GenericRowData deleted =
                GenericRowData.ofKind(RowKind.DELETE, 1, StringData.fromString("a"), 7);
        // In order: id 1 and id 2 as V1 rows, id 2 again as a V2 row with name c and age 30, then
        // the delete of id 1.
        HologresEvolutionExample.write(
                ((EvolvingSinkFunctionProvider) sink.getSinkRuntimeProvider(null))
                        .createSinkFunction(),
                new SinkRecord(1, V1, GenericRowData.of(1, StringData.fromString("a"))),
                new SinkRecord(1, V1, GenericRowData.of(2, StringData.fromString("b"))),
                new SinkRecord(2, V2, GenericRowData.of(2, StringData.fromString("c"), 30)),
                new SinkRecord(2, V2, deleted));
        // big stays null because neither schema has it, and the V2 write of id 2 replaced name b
        // with c and set age.
        assertEquals(Arrays.asList("2,c,null,30"), query("SELECT * FROM evo_t ORDER BY id"));
    }

    @Test
    public void testPrimaryKeyDeleteStrategyRefused() {
        // NON_PK_FIELD_TO_NULL combined with evolution must be refused when the runtime provider
        // is requested, with IllegalArgumentException.
        HologresDynamicTableSink sink =
                createSink("evo_t", "deleteStrategy", "NON_PK_FIELD_TO_NULL");
        sink.applySchemaEvolution();
        try {
            sink.getSinkRuntimeProvider(null);
            fail("the evolving sink must refuse NON_PK_FIELD_TO_NULL");
        } catch (IllegalArgumentException expected) {
        }
    }
}
