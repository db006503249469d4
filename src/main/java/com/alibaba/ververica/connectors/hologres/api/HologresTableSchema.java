/*
 * Reads a table's schema from the server once through a short-lived HoloClient and keeps it, so
 * the result can travel as serialized state without asking the server again. It also builds the
 * HoloClient config from the JDBC options, and it gives the partition column of partition parent
 * tables.
 */
package com.alibaba.ververica.connectors.hologres.api;

import com.alibaba.hologres.client.HoloClient;
import com.alibaba.hologres.client.HoloConfig;
import com.alibaba.hologres.client.exception.HoloClientException;
import com.alibaba.hologres.client.model.TableSchema;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;

import java.io.Serializable;

/** The schema of the Hologres table of a connection, read once from the server. */
public class HologresTableSchema implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TableSchema tableSchema;

    private HologresTableSchema(TableSchema tableSchema) {
        this.tableSchema = tableSchema;
    }

    /**
     * Opens a client, fetches the schema of the table named in the JDBC options and closes the
     * client before returning; a HoloClientException becomes an unchecked RuntimeException that
     * names the table.
     */
    public static HologresTableSchema get(HologresConnectionParam param) {
        JDBCOptions options = param.getJdbcOptions();
        try (HoloClient client = new HoloClient(createConfig(options))) {
            return new HologresTableSchema(client.getTableSchema(options.getTable(), true));
        } catch (HoloClientException e) {
            throw new RuntimeException(
                    "Failed to get the schema of Hologres table " + options.getTable(), e);
        }
    }

    /**
     * Copies only the URL, the user name and the password; every other HoloConfig setting keeps
     * its default.
     */
    public static HoloConfig createConfig(JDBCOptions options) {
        HoloConfig config = new HoloConfig();
        config.setJdbcUrl(options.getDbUrl());
        config.setUsername(options.getUsername());
        config.setPassword(options.getPassword());
        return config;
    }

    public TableSchema get() {
        return tableSchema;
    }

    /** The partition column, null unless the table is a partition parent. */
    public String getPartitionColumnName() {
        return tableSchema.isPartitionParentTable() ? tableSchema.getPartitionInfo() : null;
    }
}
