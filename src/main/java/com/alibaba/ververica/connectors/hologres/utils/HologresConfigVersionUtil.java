/*
 * Rejects table options whose property-version is anything other than 0 or 1, throwing Flink's
 * ValidationException so the bad option fails when the table is validated.
 */
package com.alibaba.ververica.connectors.hologres.utils;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.factories.FactoryUtil;

/** Checks the property-version of Hologres options. */
public class HologresConfigVersionUtil {

    /** Only property-version 0 and 1 are known. */
    public static void validateVersion(Configuration configuration) {
        int version = configuration.get(FactoryUtil.PROPERTY_VERSION);
        if (version != 0 && version != 1) {
            // For example, property-version 2 fails here, with its number in the message.
            throw new ValidationException(
                    "Unsupported property-version "
                            + version
                            + " of Hologres, only 0 and 1 are supported.");
        }
    }
}
