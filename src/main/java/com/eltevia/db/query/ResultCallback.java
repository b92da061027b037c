/*
 * Called with the QueryResult of a DbOperation that carries this callback.
 */
package com.eltevia.db.query;

public interface ResultCallback {
    void onResult(QueryResult queryResult);
}
