/*
 * Base of the connector's table clients: it keeps the connection parameters for subclasses to
 * read, and leaves opening and closing each client's resources to the subclass.
 */
package com.alibaba.ververica.connectors.hologres.api;

import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;

import java.io.IOException;
import java.io.Serializable;

/** A client that reads or writes one Hologres table. */
public abstract class AbstractHologresIOClient implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Read by subclasses to find the JDBC options, such as the table name and the connection URL.
     */
    protected final HologresConnectionParam param;

    protected AbstractHologresIOClient(HologresConnectionParam param) {
        this.param = param;
    }

    public abstract void open() throws IOException;

    public abstract void close() throws IOException;
}
