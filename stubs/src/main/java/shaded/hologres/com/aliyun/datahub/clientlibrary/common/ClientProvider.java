/*
 * Stand-in for the HoloHub SDK, which no registry serves: it reads the binlog of the Hologres
 * server stand-in.
 */
package shaded.hologres.com.aliyun.datahub.clientlibrary.common;

import shaded.hologres.com.aliyun.datahub.client.DatahubClient;

/** Hands out the client that readers use. */
public interface ClientProvider {
    DatahubClient getClient();

    void setUserAgent(String userAgent);
}
