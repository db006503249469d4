/*
 * Builds DataHub clients for a Holohub endpoint, using the JDBC user name and password as the
 * access id and key. The base provider receives the credentials and calls one of the two produce
 * methods. Both produce methods go through getDatahubClient, so STS and normal clients are
 * configured the same way and the STS token is ignored. The endpoint and protobuf flag held here
 * feed every client built.
 */
package com.alibaba.ververica.connectors.hologres.holohub;

import com.alibaba.ververica.connectors.common.sts.AbstractClientProvider;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;

import shaded.hologres.com.aliyun.datahub.client.DatahubClient;
import shaded.hologres.com.aliyun.datahub.client.DatahubClientBuilder;
import shaded.hologres.com.aliyun.datahub.client.auth.AliyunAccount;
import shaded.hologres.com.aliyun.datahub.client.common.DatahubConfig;
import shaded.hologres.com.aliyun.datahub.client.http.HttpConfig;
import shaded.hologres.com.aliyun.datahub.clientlibrary.common.ClientProvider;

/** Client factory. */
@Deprecated
public class HolohubClientProvider extends AbstractClientProvider<DatahubClient>
        implements ClientProvider {

    /**
     * Set once in the constructor and put into every DatahubConfig this provider builds.
     */
    private String endpoint;
    /**
     * Passed as the protobuf switch of DatahubConfig; no shown code changes it from false.
     */
    private boolean enablePb = false;
    private String userAgent = "";

    protected HolohubClientProvider(String endpoint, String accessId, String accessKey) {
        // The third base-class argument is null here.
        super(accessId, accessKey, null);
        this.endpoint = endpoint;
    }

    /**
     * The JDBC user name becomes the access id and the password the access key.
     */
    public static HolohubClientProvider newHolohubClientProvider(JDBCOptions jdbcOptions) {
        return new HolohubClientProvider(
                jdbcOptions.getHolohubEndpoint(),
                jdbcOptions.getUsername(),
                jdbcOptions.getPassword());
    }

    @Override
    protected DatahubClient produceNormalClient(String accessId, String accessKey) {
        return getDatahubClient(accessId, accessKey);
    }

    @Override
    protected DatahubClient produceStsClient(String accessId, String accessKey, String token) {
        // The token is not passed on, so this client is built from the id and key alone, exactly
        // like a normal client.
        return getDatahubClient(accessId, accessKey);
    }

    @Override
    protected void closeClient() {}

    private DatahubClient getDatahubClient(String accessId, String accessKey) {
        AliyunAccount account = new AliyunAccount(accessId, accessKey);
        DatahubConfig conf = new DatahubConfig(this.endpoint, account, this.enablePb);
        // A new HttpConfig is made on each call, so every client gets its own read and connect
        // timeout of 120000.
        HttpConfig httpConf = new HttpConfig();
        httpConf.setReadTimeout(120000);
        httpConf.setConnTimeout(120000);
        return DatahubClientBuilder.newBuilder()
                .setDatahubConfig(conf)
                .setHttpConfig(httpConf)
                .build();
    }

    @Override
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
