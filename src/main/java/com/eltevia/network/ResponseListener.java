/*
 * Receives a request's single outcome: failure details or delivered data.
 */
package com.eltevia.network;

public interface ResponseListener {

    void onFail(int returnCode, boolean recoverable, String message);

    void onSuccess(Object data);
}
