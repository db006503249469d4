/*
 * Builds a Hologres catalog from user options. createCatalog normalizes key case and validates the
 * keys against the required and optional sets. It then builds a table-property map from the
 * orientation default plus every optional option set to a non-default value. After a version
 * check, it passes the connection settings and that map to HologresCatalog.
 */
package com.alibaba.ververica.connectors.hologres.factory;

import com.alibaba.ververica.connectors.common.util.FactoryOptionUtil;
import com.alibaba.ververica.connectors.hologres.catalog.HologresCatalog;
import com.alibaba.ververica.connectors.hologres.config.HologresCatalogOptions;
import com.alibaba.ververica.connectors.hologres.config.HologresConfigs;
import com.alibaba.ververica.connectors.hologres.utils.HologresConfigVersionUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.catalog.Catalog;
import org.apache.flink.table.factories.CatalogFactory;
import org.apache.flink.table.factories.FactoryUtil;

/** Factory for constructing HologresCatalog. */
public class HologresCatalogFactory implements CatalogFactory {

    public static final String IDENTIFIER = "hologres";

    @Override
    public Catalog createCatalog(Context context) {
        // Key case is normalized before the helper is created, so that validation and later
        // lookups see keys in the form the factory declares.
        final CatalogFactory.Context normalizedContext = normalizeContext(this, context);
        final FactoryUtil.CatalogFactoryHelper helper =
                FactoryUtil.createCatalogFactoryHelper(this, normalizedContext);
        helper.validate();

        Map<String, String> options = new HashMap<>();
        // This seeds orientation as "row,column". The loop below overwrites it only when the user
        // sets TABLE_PROPERTY_ORIENTATION to something other than its default.
        options.put(
                HologresCatalogOptions.TABLE_PROPERTY_ORIENTATION.key(), "row,column");

        for (ConfigOption<?> optionalOption : optionalOptions()) {
            // An option is copied only when it has a non-null value that differs from its default.
            // For example, a boolean option whose default is false and which the user sets to
            // false is not copied. If an option's default is null, any value the user sets is
            // copied.
            if (Objects.nonNull(helper.getOptions().get(optionalOption))
                    && !helper.getOptions().get(optionalOption).equals(optionalOption.defaultValue())) {
                    // Values are stored as strings via String.valueOf, whatever the option's type.
                    options.put(optionalOption.key(), String.valueOf(helper.getOptions().get(optionalOption)));
            }
        }

        // The version utility takes a Configuration, so the helper's options are cast to that type
        // here. This runs after validation, so unknown keys have already been rejected.
        HologresConfigVersionUtil.validateVersion((Configuration) helper.getOptions());

        // The catalog name comes from the caller's context. Normalization keeps the same name, so
        // this equals the name in the normalized context.
        return new HologresCatalog(
                context.getName(),
                helper.getOptions().get(HologresConfigs.DATABASE),
                helper.getOptions().get(HologresConfigs.USERNAME),
                helper.getOptions().get(HologresConfigs.PASSWORD),
                helper.getOptions().get(HologresConfigs.ENDPOINT),
                helper.getOptions().get(HologresCatalogOptions.IGNORE_NON_PERSISTED_OPTIONS),
                options);
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        Set<ConfigOption<?>> options = new HashSet<>();
        options.add(HologresConfigs.DATABASE);
        options.add(HologresConfigs.USERNAME);
        options.add(HologresConfigs.PASSWORD);
        options.add(HologresConfigs.ENDPOINT);
        return options;
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        Set<ConfigOption<?>> options = new HashSet<>();
        options.add(HologresCatalogOptions.IGNORE_NON_PERSISTED_OPTIONS);
        options.add(HologresCatalogOptions.TABLE_PROPERTY_BINLOG_LEVEL);
        options.add(HologresCatalogOptions.TABLE_PROPERTY_BINLOG_TTL);
        options.add(HologresCatalogOptions.TABLE_PROPERTY_ORIENTATION);
        options.addAll(HologresConfigs.getAllOption());
        // The required options are removed, so no key counts as both required and optional even
        // when getAllOption returns them.
        options.removeAll(requiredOptions());
        return options;
    }

    /**
     * Rewrites only the option keys' case through FactoryOptionUtil. The name, configuration and
     * class loader are carried over unchanged into a new default context.
     */
    private static CatalogFactory.Context normalizeContext(
            CatalogFactory factory, Context context) {
        final Map<String, String> catalogOptions = context.getOptions();
        final Map<String, String> convertedOptions =
                FactoryOptionUtil.normalizeOptionCaseAsFactory(factory, catalogOptions);
        return new FactoryUtil.DefaultCatalogContext(
                context.getName(),
                convertedOptions,
                context.getConfiguration(),
                context.getClassLoader());
    }
}
