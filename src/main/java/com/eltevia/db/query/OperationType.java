/*
 * Names each kind of DbOperation and tags it with a coarse action word, one of query, insert,
 * update or delete, which several kinds share.
 */
package com.eltevia.db.query;

public enum OperationType {
    QUERY_BY_DAO("query"),
    QUERY_COUNT_STAR("query"),
    QUERY_SUM("query"),
    QUERY_MAX("query"),
    QUERY_MIN("query"),
    QUERY_VALUE("query"),
    INSERT_OR_IGNORE_OBJECT_LIST("insert"),
    INSERT_OR_UPDATE_OBJECT_LIST_BY_PRIMARY_KEY("insert"),
    UPDATE_SET_VALUES("update"),
    UPDATE_OBJECT_LIST_BY_PRIMARY_KEY("update"),
    DELETE("delete");
    
    public String action;

    private OperationType(String action2) {
        this.action = action2;
    }
}
