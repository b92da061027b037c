/*
 * Receives an asynchronous result already converted to text.
 */
package com.eltevia.db;

public interface StringCallback {
    void onResult(String str);
}
