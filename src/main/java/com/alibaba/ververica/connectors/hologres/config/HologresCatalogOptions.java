/*
 * Declares the options that the Hologres catalog reads. One option decides whether table options
 * that the catalog does not persist are ignored or refused. The others give properties for the
 * tables the catalog creates.
 */
package com.alibaba.ververica.connectors.hologres.config;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** Options of the Hologres catalog. */
public class HologresCatalogOptions {

    /**
     * The key is lowercased when the option is built, so the key that is matched is
     * "ignorenonpersistedoptions".
     */
    public static final ConfigOption<Boolean> IGNORE_NON_PERSISTED_OPTIONS =
            ConfigOptions.key("ignoreNonPersistedOptions".toLowerCase())
                    .booleanType()
                    .defaultValue(false)
                    .withDescription(
                            "Whether CREATE TABLE options that the catalog does not persist in Hologres are ignored; if false they are refused.");

    /**
     * This option and the two below have no default, so each one stays unset unless the user gives
     * it.
     */
    public static final ConfigOption<String> TABLE_PROPERTY_ORIENTATION =
            ConfigOptions.key("table_property.orientation")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("The orientation of tables that the catalog creates.");

    public static final ConfigOption<String> TABLE_PROPERTY_BINLOG_LEVEL =
            ConfigOptions.key("table_property.binlog.level")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("The binlog level of tables that the catalog creates.");

    public static final ConfigOption<String> TABLE_PROPERTY_BINLOG_TTL =
            ConfigOptions.key("table_property.binlog.ttl")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("The binlog time to live of tables that the catalog creates.");
}
