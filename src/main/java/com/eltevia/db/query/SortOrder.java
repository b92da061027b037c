/*
 * Sort direction with its SQL text; OrderBy renders CASE items separately.
 */
package com.eltevia.db.query;

public enum SortOrder {
    ASC(" ASC "),
    DESC(" DESC "),
    CASE(" CASE ");
    
    public String sql;

    private SortOrder(String sql2) {
        this.sql = sql2;
    }
}
