/*
 * Stand-in for the HoloHub SDK, which no registry serves: it reads the binlog of the Hologres
 * server stand-in.
 */
package shaded.hologres.com.aliyun.datahub.clientlibrary.config;

import shaded.hologres.com.aliyun.datahub.client.http.HttpConfig;
import shaded.hologres.com.aliyun.datahub.clientlibrary.common.ClientProvider;

/**
 * Settings of a consumer; the reader takes its client from the provider and fetches fetchSize
 * records a shard.
 */
public class ConsumerConfig {
    private final HttpConfig httpConfig = new HttpConfig();
    private ClientProvider clientProvider;
    private int fetchSize = 100;

    /**
     * The endpoint and credentials are ignored, unlike in the SDK, so the client comes only from
     * the provider.
     */
    public ConsumerConfig(String endpoint, String accessId, String accessKey) {}

    public ConsumerConfig setClientProvider(ClientProvider clientProvider) {
        this.clientProvider = clientProvider;
        return this;
    }

    public ClientProvider getClientProvider() {
        return clientProvider;
    }

    public ConsumerConfig setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
        return this;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public ConsumerConfig setEnableBinary(boolean enableBinary) {
        return this;
    }

    public ConsumerConfig setAutoCommit(boolean autoCommit) {
        return this;
    }

    public ConsumerConfig setMaxShardReaderPoolSize(int size) {
        return this;
    }

    public ConsumerConfig setMaxBufferSize(int size) {
        return this;
    }

    public ConsumerConfig setFetchLatestDelayMs(int delayMs) {
        return this;
    }

    public HttpConfig getHttpConfig() {
        return httpConfig;
    }
}
