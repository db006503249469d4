/*
 * Stand-in for the HoloHub SDK, which no registry serves: it reads the binlog of the Hologres
 * server stand-in.
 */
package shaded.hologres.com.aliyun.datahub.client.auth;

/** The account a client logs in with. */
public class AliyunAccount {
    private final String accessId;
    private final String accessKey;

    public AliyunAccount(String accessId, String accessKey) {
        this.accessId = accessId;
        this.accessKey = accessKey;
    }

    public String getAccessId() {
        return accessId;
    }

    public String getAccessKey() {
        return accessKey;
    }
}
