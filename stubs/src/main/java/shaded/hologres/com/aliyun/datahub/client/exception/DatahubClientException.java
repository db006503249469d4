/*
 * Stand-in for the HoloHub SDK, which no registry serves: it reads the binlog of the Hologres
 * server stand-in.
 */
package shaded.hologres.com.aliyun.datahub.client.exception;

/** A failure of a HoloHub request, with its error code. */
public class DatahubClientException extends RuntimeException {
    private final String errorCode;

    public DatahubClientException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
