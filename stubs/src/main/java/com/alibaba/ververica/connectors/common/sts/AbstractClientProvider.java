/*
 * Stand-in for the shared connector library of the commercial Flink runtime, which no registry
 * serves.
 */
package com.alibaba.ververica.connectors.common.sts;

import java.io.Serializable;

import org.apache.flink.configuration.Configuration;

/** Builds a client once, from an access id and key, and hands it out. */
public abstract class AbstractClientProvider<T> implements Serializable {
    private final String accessId;
    private final String accessKey;
    private transient T client;

    protected AbstractClientProvider(String accessId, String accessKey, Configuration properties) {
        this.accessId = accessId;
        this.accessKey = accessKey;
    }

    public synchronized T getClient() {
        if (client == null) {
            client = produceNormalClient(accessId, accessKey);
        }
        return client;
    }

    protected abstract T produceNormalClient(String accessId, String accessKey);

    protected abstract T produceStsClient(String accessId, String accessKey, String securityToken);

    protected abstract void closeClient();
}
