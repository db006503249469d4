/*
 * Gathers the connector's table-level options by reflection. getAllHologresTableConfigs scans the
 * fields of this class and any superclasses, keeps those whose declared type is a ConfigOption,
 * and reads each value into a set. Adding a new ConfigOption field here is enough for it to be
 * returned. With the single deprecated field declared below, the set holds one option.
 */
package com.alibaba.ververica.connectors.hologres.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.flink.annotation.docs.Documentation;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** All config options for Hologres source/sink. */
public class HologresTableConfigs {
    // --------------------------------------------------------------------------------------------
    // DEPRECATED #### DEPRECATED #### DEPRECATED #### DEPRECATED #### DEPRECATED
    // --------------------------------------------------------------------------------------------

    @Deprecated
    @Documentation.TableOption(execMode = Documentation.ExecMode.BATCH_STREAMING)
    public static final ConfigOption<Boolean> HOLOGRES_SOURCE_LEGACY_FILTER_PUSH_DOWN_ENABLED =
            ConfigOptions.key("hologres.source-legacy.filter-pushdown-enabled")
                    .booleanType()
                    .defaultValue(false)
                    .withDescription(
                            "When it is true, Hologres will try to push down some filters in source. This config is only used for compatibility when upgrade vvr from 6.0.3 ~ 6.0.5 to 6.0.7 or higher version. VVP will add this config by automatically identifying the vvr version. Please use 'enable_filter_push_down' in WITH options instead of using this config manually. Default value is false.");

    /** Get all ConfigOption of HologresTableConfigs. */
    public static Set<ConfigOption<?>> getAllHologresTableConfigs() {
        // A HashSet is used, so two fields holding equal options appear only once in the result.
        Set<ConfigOption<?>> allTableConfigs = new HashSet<>();
        // This instance only serves as the receiver for Field.get. The option fields are static,
        // so Field.get ignores it.
        HologresTableConfigs config = new HologresTableConfigs();
        Arrays.stream(FieldUtils.getAllFields(HologresTableConfigs.class))
                .filter(f -> ConfigOption.class.isAssignableFrom(f.getType()))
                .forEach(
                        f -> {
                            try {
                                // The filter above ensures the value is a ConfigOption. A field
                                // that Field.get cannot access throws IllegalAccessException, and
                                // that field is silently left out of the set.
                                allTableConfigs.add((ConfigOption<?>) f.get(config));
                            } catch (IllegalAccessException ignored) {
                            }
                        });
        return allTableConfigs;
    }
}
