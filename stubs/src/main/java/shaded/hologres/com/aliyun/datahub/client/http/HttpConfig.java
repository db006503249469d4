/*
 * Stand-in for the HoloHub SDK, which no registry serves: it reads the binlog of the Hologres
 * server stand-in.
 */
package shaded.hologres.com.aliyun.datahub.client.http;

/** HTTP settings; the stand-in reaches the server over JDBC and needs none of them. */
public class HttpConfig {

    public HttpConfig setReadTimeout(int readTimeout) {
        return this;
    }

    public HttpConfig setConnTimeout(int connTimeout) {
        return this;
    }

    public HttpConfig setCompressType(String compressType) {
        return this;
    }
}
