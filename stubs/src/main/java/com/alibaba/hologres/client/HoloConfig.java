/* Stand-in for the Hologres client library, which no registry serves. */
package com.alibaba.hologres.client;

import java.io.Serializable;

/** Connection settings of a {@link HoloClient}. */
public class HoloConfig implements Serializable {
    private String jdbcUrl;
    private String username;
    private String password;
    private int retryCount = 3;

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

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
