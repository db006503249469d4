/*
 * Stand-in for the blackhole client SDK, which no registry serves: it reads the binlog of the
 * Hologres server stand-in.
 */
package com.alibaba.hologres.client;

import java.util.HashMap;
import java.util.Map;

/** Makes blackhole clients of one endpoint; one factory is kept a key. */
public class BlackholeClientFactory {
    private static final Map<String, BlackholeClientFactory> FACTORIES = new HashMap<>();

    private final String key;
    private final String endpoint;

    private BlackholeClientFactory(String key, String endpoint) {
        this.key = key;
        this.endpoint = endpoint;
    }

    /** The endpoint reads "host:port/user/password/database". */
    public static synchronized BlackholeClientFactory getInstanceByKey(
            BlackholeClientConfigPB.BlackholeClientConfig config, String endpoint, String key) {
        return FACTORIES.computeIfAbsent(key, k -> new BlackholeClientFactory(k, endpoint));
    }

    public BlackholeClient createBlackholeClient() throws BlackholeClientException {
        String[] parts = endpoint.split("/");
        if (parts.length != 4) {
            throw new BlackholeClientException("Invalid endpoint " + endpoint, null);
        }
        HoloConfig config = new HoloConfig();
        config.setJdbcUrl("jdbc:postgresql://" + parts[0] + "/" + parts[3]);
        config.setUsername(parts[1]);
        config.setPassword(parts[2]);
        return new BlackholeClient(config);
    }

    public void close() {
        synchronized (BlackholeClientFactory.class) {
            FACTORIES.remove(key);
        }
    }
}
