/*
 * SQL comparison fragments with String.format placeholders for operands, and toString returns the
 * raw template. IS_NULL and IS_NOT_NULL take no operand and BETWEEN takes two, e.g. " BETWEEN 1
 * AND 5".
 */
package com.eltevia.db.query;

public enum Operator {
    EQUAL(" = %s "),
    NOT_EQUAL(" <> %s "),
    LIKE(" LIKE %s "),
    NOT_LIKE(" NOT LIKE %s "),
    IN(" IN (%s) "),
    NOT_IN(" NOT IN (%s) "),
    GREAT_THAN(" > %s "),
    LESS_THAN(" < %s "),
    GREAT_OR_EQUAL(" >= %s "),
    LESS_OR_EQUAL(" <= %s "),
    IS_NULL(" IS NULL "),
    IS_NOT_NULL(" IS NOT NULL "),
    BETWEEN(" BETWEEN %s AND %s");
    
    public String template;

    private Operator(String template2) {
        this.template = template2;
    }

    @Override
    public String toString() {
        return this.template;
    }
}
