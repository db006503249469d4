/*
 * Stand-in for the HoloHub SDK, which no registry serves: it reads the binlog of the Hologres
 * server stand-in.
 */
package shaded.hologres.com.aliyun.datahub.client;

import shaded.hologres.com.aliyun.datahub.client.common.DatahubConfig;
import shaded.hologres.com.aliyun.datahub.client.http.HttpConfig;

/** Builds a {@link DatahubClient}. */
public class DatahubClientBuilder {
    private DatahubConfig datahubConfig;

    public static DatahubClientBuilder newBuilder() {
        return new DatahubClientBuilder();
    }

    public DatahubClientBuilder setDatahubConfig(DatahubConfig datahubConfig) {
        this.datahubConfig = datahubConfig;
        return this;
    }

    /**
     * Ignores the settings, which the real builder applies to its client.
     */
    public DatahubClientBuilder setHttpConfig(HttpConfig httpConfig) {
        return this;
    }

    public DatahubClient build() {
        return new DatahubClient(datahubConfig);
    }
}
