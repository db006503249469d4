/*
 * Creates and releases the blackhole client used to read binlog, as a client provider over the
 * plain access id and key path. The client comes from a factory looked up by a key built from the
 * SQL table name. Requests for an STS client are rejected. closeClient shuts down both the client
 * and the factory.
 */
package com.alibaba.ververica.connectors.hologres.bhclient;

import com.alibaba.hologres.client.BlackholeClient;
import com.alibaba.hologres.client.BlackholeClientException;
import com.alibaba.hologres.client.BlackholeClientFactory;
import com.alibaba.ververica.connectors.common.sts.AbstractClientProvider;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.utils.BhclientUtils;

import java.io.IOException;

import org.apache.flink.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the blackhole client used to read Hologres binlog.
 */
@Deprecated
public class HologresBhclientClientProvider extends AbstractClientProvider<BlackholeClient> {
    private static final transient Logger LOG =
            LoggerFactory.getLogger(HologresBhclientClientProvider.class);

    private HologresConnectionParam param;
    /**
     * Set by createBhclientClientInternal and closed in closeClient after the client.
     */
    private BlackholeClientFactory clientFactory;
    private BlackholeClient client;
    /**
     * Set only by the two-argument constructor; when the four-argument constructor is used
     * directly it stays null and the cache key becomes "cacheKey_null".
     */
    private String sqlTableName;

    public HologresBhclientClientProvider(HologresConnectionParam param, String sqlTableName) {
        // Uses the connection username and password as access id and key, with empty properties.
        this(param, param.getUsername(), param.getPassword(), new Configuration());
        this.sqlTableName = sqlTableName;
    }

    public HologresBhclientClientProvider(
            HologresConnectionParam param,
            String accessId,
            String accessKey,
            Configuration properties) {
        super(accessId, accessKey, properties);
        this.param = param;
    }

    @Override
    public void closeClient() {
        if (client != null) {
            client.close();
        }
        if (clientFactory != null) {
            clientFactory.close();
        }
    }

    @Override
    protected BlackholeClient produceNormalClient(String accessId, String accessKey) {
        return createBhclientClientInternal();
    }

    @Override
    protected BlackholeClient produceStsClient(
            String accessId, String accessKey, String securityToken) {
        throw new IllegalArgumentException("STS mode is not supported in bhclient mode.");
    }

    private BlackholeClient createBhclientClientInternal() {
        try {
            // The factory is looked up by a key of "cacheKey_" plus the SQL table name, so the
            // table name decides which factory instance is returned.
            clientFactory =
                    BlackholeClientFactory.getInstanceByKey(
                            BhclientUtils.generateBlackholeClientConfig(param),
                            BhclientUtils.getBhclientEndpoint(param),
                            "cacheKey_" + sqlTableName);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            client = clientFactory.createBlackholeClient();
        } catch (BlackholeClientException e) {
            throw new RuntimeException(e);
        }
        return client;
    }
}
