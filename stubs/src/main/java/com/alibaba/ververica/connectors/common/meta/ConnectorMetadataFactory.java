/*
 * Stand-in for the shared connector library of the commercial Flink runtime, which no registry
 * serves.
 */
package com.alibaba.ververica.connectors.common.meta;

/** Tells the runtime, which finds it as a service, about a connector. */
public interface ConnectorMetadataFactory {

    /** The key of the connector's metadata properties. */
    String propertiesIdentifier();

    /** Whether the runtime bundles the connector. */
    Boolean runtimeBundled();
}
