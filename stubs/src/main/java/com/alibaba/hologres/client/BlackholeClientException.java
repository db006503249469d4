/*
 * Stand-in for the blackhole client SDK, which no registry serves: it reads the binlog of the
 * Hologres server stand-in.
 */
package com.alibaba.hologres.client;

/** A failure of the blackhole client. */
public class BlackholeClientException extends Exception {
    public BlackholeClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
