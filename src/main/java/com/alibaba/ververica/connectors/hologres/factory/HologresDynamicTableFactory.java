/*
 * Creates the Hologres sink and the binlog source for Flink SQL tables. Both paths first run
 * validatedOptions, which normalizes the case of option keys, checks that the required options are
 * present, rejects keys that neither requiredOptions nor optionalOptions declare, and checks the
 * config version. Both also pass on the physical schema and the table's summary name. The source
 * is built only when the connection parameters say binlog is on, and it gets a start time taken
 * from the optional binlog start-time option.
 */
package com.alibaba.ververica.connectors.hologres.factory;

import com.alibaba.ververica.connectors.common.util.FactoryOptionUtil;
import com.alibaba.ververica.connectors.hologres.bhclient.HologresBhclientConfigs;
import com.alibaba.ververica.connectors.hologres.binlog.HologresBinlogConfigs;
import com.alibaba.ververica.connectors.hologres.binlog.source.HologresBinlogTableSource;
import com.alibaba.ververica.connectors.hologres.config.HologresConfigs;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.sink.HologresDynamicTableSink;
import com.alibaba.ververica.connectors.hologres.utils.HologresConfigVersionUtil;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableSinkFactory;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.utils.TableSchemaUtils;

/** Factory of the Hologres tables of Flink SQL ('connector' = 'hologres'). */
public class HologresDynamicTableFactory
        implements DynamicTableSinkFactory, DynamicTableSourceFactory {

    /**
     * Value of 'connector' that selects this factory; it also names the connector in unknown-key
     * errors.
     */
    public static final String IDENTIFIER = "hologres";

    @Override
    public DynamicTableSink createDynamicTableSink(Context context) {
        return new HologresDynamicTableSink(
                context.getObjectIdentifier().asSummaryString(),
                physicalSchema(context),
                validatedOptions(context),
                context.getConfiguration());
    }

    @Override
    public DynamicTableSource createDynamicTableSource(Context context) {
        Configuration options = validatedOptions(context);
        HologresConnectionParam param =
                new HologresConnectionParam(options, context.getConfiguration());
        // Binlog reading is the only source offered, so a table without binlog enabled fails here,
        // when the source is created.
        if (!param.isBinlog()) {
            throw new ValidationException(
                    "The Hologres source reads the binlog of the table: 'binlog' must be true.");
        }
        // Timestamp.valueOf parses "yyyy-[m]m-[d]d hh:mm:ss[.f...]" in the JVM's default time zone
        // and throws IllegalArgumentException on any other form. Without the option the start time
        // is 0.
        long startTimeInMs =
                options.getOptional(HologresConfigs.BINLOG_START_TIME)
                        .map(time -> Timestamp.valueOf(time).getTime())
                        .orElse(0L);
        return new HologresBinlogTableSource(
                context.getObjectIdentifier().asSummaryString(),
                physicalSchema(context),
                options,
                param,
                startTimeInMs);
    }

    /**
     * Keeps only the physical columns, so the sink and the source never see computed columns.
     */
    static TableSchema physicalSchema(Context context) {
        return TableSchemaUtils.getPhysicalSchema(
                TableSchema.fromResolvedSchema(context.getCatalogTable().getResolvedSchema()));
    }

    /** The table's options with keys in the factory's case, after validating them. */
    Configuration validatedOptions(Context context) {
        Configuration options =
                Configuration.fromMap(
                        FactoryOptionUtil.normalizeOptionCaseAsFactory(
                                this, context.getCatalogTable().getOptions()));
        // Fails when a required option is missing or a value can't be parsed into its option's
        // type.
        FactoryUtil.validateFactoryOptions(this, options);
        // Builds the set of every key the factory declares, plus the 'connector' and
        // property-version keys. validateUnconsumedKeys rejects any other key, so a misspelt
        // option fails instead of being ignored.
        Set<String> known =
                optionalOptions().stream().map(ConfigOption::key).collect(Collectors.toSet());
        requiredOptions().forEach(option -> known.add(option.key()));
        known.add(FactoryUtil.CONNECTOR.key());
        known.add(FactoryUtil.PROPERTY_VERSION.key());
        FactoryUtil.validateUnconsumedKeys(IDENTIFIER, options.keySet(), known);
        // Runs last, on options already checked for presence, type and unknown keys.
        HologresConfigVersionUtil.validateVersion(options);
        return options;
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        Set<ConfigOption<?>> options = new HashSet<>();
        options.add(HologresConfigs.ENDPOINT);
        options.add(HologresConfigs.DATABASE);
        options.add(HologresConfigs.TABLE);
        options.add(HologresConfigs.USERNAME);
        options.add(HologresConfigs.PASSWORD);
        return options;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        Set<ConfigOption<?>> options = new HashSet<>(HologresConfigs.getAllOption());
        // Collects every public field of the two holder classes by reflection, so an option added
        // there is accepted without being listed here. Each such field must be static, since
        // get(null) reads it without an instance, and must hold a ConfigOption, or the cast
        // throws.
        for (Class<?> holder :
                new Class<?>[] {HologresBinlogConfigs.class, HologresBhclientConfigs.class}) {
            for (Field field : holder.getFields()) {
                try {
                    options.add((ConfigOption<?>) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Keeps the optional and required sets disjoint even when a holder class also declares a
        // required option.
        options.removeAll(requiredOptions());
        return options;
    }
}
