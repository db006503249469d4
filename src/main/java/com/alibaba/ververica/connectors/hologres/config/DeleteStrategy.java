package com.alibaba.ververica.connectors.hologres.config;

/** How the sink handles DELETE and UPDATE_BEFORE records. */
public enum DeleteStrategy {
    /** Deletes the row on DELETE and on UPDATE_BEFORE, as the changelog says. */
    CHANGELOG_STANDARD,
    /** Keeps the row on DELETE and sets its non-key columns to null. */
    NON_PK_FIELD_TO_NULL,
    /** Deletes the row with the record's primary key on DELETE. */
    DELETE_ROW_ON_PK;

    /**
     * True for the two strategies that look up the row by primary key; false for
     * CHANGELOG_STANDARD and for null.
     */
    public static boolean requiresPrimaryKey(DeleteStrategy deleteStrategy) {
        return deleteStrategy == NON_PK_FIELD_TO_NULL || deleteStrategy == DELETE_ROW_ON_PK;
    }
}
