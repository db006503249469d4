/* Stand-in for the Hologres client library, which no registry serves. */
package com.alibaba.hologres.client.exception;

/** A failure of the Hologres client; a server error keeps the server's message in its cause. */
public class HoloClientException extends Exception {

    public HoloClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
