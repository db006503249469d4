/* Stand-in for the Hologres client library, which no registry serves. */
package com.alibaba.hologres.client.model;

import java.io.Serializable;

/** The schema of a Hologres table: columns, primary key and partitioning. */
public class TableSchema implements Serializable {
    private final TableName tableName;
    private final Column[] columns;
    private final String[] primaryKeys;
    private final String partitionInfo;

    public TableSchema(
            TableName tableName, Column[] columns, String[] primaryKeys, String partitionInfo) {
        this.tableName = tableName;
        this.columns = columns;
        this.primaryKeys = primaryKeys;
        this.partitionInfo = partitionInfo;
    }

    public String getSchemaName() {
        return tableName.getSchemaName();
    }

    public String getTableName() {
        return tableName.getTableName();
    }

    public Column[] getColumnSchema() {
        return columns;
    }

    public String[] getPrimaryKeys() {
        return primaryKeys;
    }

    public boolean isPartitionParentTable() {
        return partitionInfo != null;
    }

    /** The partition column of a partition parent table, else null. */
    public String getPartitionInfo() {
        return partitionInfo;
    }
}
