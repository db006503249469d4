/*
 * Supplies Hologres connector metadata: a fixed properties identifier, and a flag reporting that
 * the connector is not bundled with the runtime.
 */
package com.alibaba.ververica.connectors.hologres.factory;

import com.alibaba.ververica.connectors.common.meta.ConnectorMetadataFactory;

/**
 * {@link ConnectorMetadataFactory} for the Hologres connector.
 */
public class HologresMetadataFactory implements ConnectorMetadataFactory {

    @Override
    public String propertiesIdentifier() {
        return "ververica-connector-hologres";
    }

    @Override
    public Boolean runtimeBundled() {
        return false;
    }
}
