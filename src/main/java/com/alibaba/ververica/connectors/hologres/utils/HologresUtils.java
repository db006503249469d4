package com.alibaba.ververica.connectors.hologres.utils;

import com.alibaba.ververica.connectors.hologres.config.HologresConfigs;
import com.alibaba.ververica.connectors.hologres.config.SDKMode;

import org.apache.flink.configuration.ReadableConfig;

/** Hologres utilities. */
public class HologresUtils {

    /** The SDK mode the sink writes with: the configured one, JDBC when none is set. */
    public static SDKMode getSDKMode(ReadableConfig tableProperties) {
        SDKMode sdkMode = getSDKModeFromConfig(tableProperties);
        return sdkMode == SDKMode.NONE ? SDKMode.JDBC : sdkMode;
    }

    /** The configured SDK mode, NONE when the table sets none. */
    public static SDKMode getSDKModeFromConfig(ReadableConfig tableProperties) {
        return tableProperties
                .getOptional(HologresConfigs.SDK_MODE)
                .map(mode -> SDKMode.valueOf(mode.trim().toUpperCase()))
                .orElse(SDKMode.NONE);
    }

    /**
     * Drops every double quote, not only enclosing ones: "my_tbl" gives my_tbl and a"b gives ab.
     */
    public static String removeQuotes(String name) {
        return name.replace("\"", "");
    }
}
