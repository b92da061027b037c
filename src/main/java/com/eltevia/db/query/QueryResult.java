/*
 * Result of an operation: a list of rows, or a single value as text.
 */
package com.eltevia.db.query;

import java.util.ArrayList;

public class QueryResult {
    public ArrayList rows;
    public String value;
}
