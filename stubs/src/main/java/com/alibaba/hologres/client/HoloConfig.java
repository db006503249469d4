/* Stand-in for the Hologres client library, which no registry serves. */
package com.alibaba.hologres.client;

import java.io.Serializable;

/** Connection settings of a {@link HoloClient}. */
public class HoloConfig implements Serializable {
    private String jdbcUrl;
    private String username;
    private String password;

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The stand-in does not retry: a failure reaches the caller at once. */
    public void setRetryCount(int retryCount) {}
}
