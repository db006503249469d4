/*
 * Stand-in for the shared connector library of the commercial Flink runtime, which no registry
 * serves.
 */
package com.alibaba.ververica.connectors.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.factories.Factory;

/** Option helpers for connector factories. */
public class FactoryOptionUtil {

    /** Renames each key that matches a key of the factory's options but for case to that key. */
    public static Map<String, String> normalizeOptionCaseAsFactory(
            Factory factory, Map<String, String> options) {
        Set<ConfigOption<?>> factoryOptions = new HashSet<>(factory.requiredOptions());
        factoryOptions.addAll(factory.optionalOptions());
        Map<String, String> normalized = new HashMap<>();
        options.forEach(
                (key, value) ->
                        normalized.put(
                                factoryOptions.stream()
                                        .map(ConfigOption::key)
                                        .filter(key::equalsIgnoreCase)
                                        .findFirst()
                                        .orElse(key),
                                value));
        return normalized;
    }
}
