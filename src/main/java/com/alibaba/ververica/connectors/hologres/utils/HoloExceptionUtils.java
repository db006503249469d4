/*
 * Tells whether a failure was caused, anywhere in its cause chain, by the Hologres client
 * reporting that the named database does not exist.
 */
package com.alibaba.ververica.connectors.hologres.utils;

import com.alibaba.hologres.client.exception.HoloClientException;

import java.util.function.Predicate;

import org.apache.flink.util.ExceptionUtils;

/** Hologres exception utilities. */
public class HoloExceptionUtils {
    public static boolean isDatabaseNotFoundException(Exception e, String dbName) {
        // Matches by message text, so the quoted database name must match the server's wording
        // exactly.
        Predicate<Throwable> dbNotFound =
                t ->
                        t instanceof HoloClientException
                                && t.getMessage()
                                        .contains(String.format("database \"%s\" does not exist", dbName));
        return ExceptionUtils.findThrowable(e, dbNotFound).isPresent();
    }
}
