/*
 * Holds the connection settings of one Hologres table and derives from them the JDBC URL and the
 * binlog table name. Every field except the holohub endpoint is fixed at construction; that one is
 * set later through its setter and is null until then.
 */
package com.alibaba.ververica.connectors.hologres.config;

import com.alibaba.ververica.connectors.hologres.utils.HoloBinlogUtil;

import java.io.Serializable;

/** Where a Hologres table is and how to log in to it. */
public class JDBCOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String database;
    private final String table;
    private final String username;
    private final String password;
    private final String endpoint;
    private String holohubEndpoint;

    public JDBCOptions(
            String database, String table, String username, String password, String endpoint) {
        this.database = database;
        this.table = table;
        this.username = username;
        this.password = password;
        this.endpoint = endpoint;
    }

    public String getDatabase() {
        return database;
    }

    public String getTable() {
        return table;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getDbUrl() {
        return "jdbc:postgresql://" + endpoint + "/" + database;
    }

    /**
     * Name of the table that holds this table's binlog: the table name with the suffix from
     * HoloBinlogUtil appended.
     */
    public String getBinlogTableName() {
        return table + HoloBinlogUtil.BINLOG_TOPIC_SUFFIX;
    }

    public String getHolohubEndpoint() {
        return holohubEndpoint;
    }

    public void setHolohubEndpoint(String holohubEndpoint) {
        this.holohubEndpoint = holohubEndpoint;
    }
}
