/*
 * Stand-in for the HoloHub SDK, which no registry serves: it reads the binlog of the Hologres
 * server stand-in.
 */
package shaded.hologres.com.aliyun.datahub.client.common;

import shaded.hologres.com.aliyun.datahub.client.auth.AliyunAccount;

/** Where a client connects and with which account. */
public class DatahubConfig {
    private final String endpoint;
    private final AliyunAccount account;

    /**
     * enableBinary is ignored here, unlike in the SDK.
     */
    public DatahubConfig(String endpoint, AliyunAccount account, boolean enableBinary) {
        this.endpoint = endpoint;
        this.account = account;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public AliyunAccount getAccount() {
        return account;
    }
}
