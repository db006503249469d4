/*
 * Lists the SDK modes the connector can be set to; BHCLIENT, HOLOHUB and RPC are deprecated.
 */
package com.alibaba.ververica.connectors.hologres.config;

import java.io.Serializable;

/** Modes for hologres sdk. */
public enum SDKMode implements Serializable {
    @Deprecated
    BHCLIENT,
    @Deprecated
    HOLOHUB,
    JDBC,
    JDBC_COPY,
    JDBC_FIXED,
    @Deprecated RPC,
    NONE
}
