/*
 * A ResponseListener that keeps the key, value and code given to its constructor. Its onSuccess
 * and onFail bodies are empty, so results and failures delivered to it are dropped.
 */
package com.galmelin.instamessage.free.api;

import com.eltevia.network.ResponseListener;

public class SimpleCallback implements ResponseListener {
    private String key;
    private String value = "";
    private int code = -1;

    public SimpleCallback(String key, String value, int code) {
        this.key = key;
        this.value = value;
        this.code = code;
    }

    @Override
    public void onSuccess(Object result) {

    }

    @Override
    public void onFail(int code, boolean maybeServerProblem, String message) {

    }
}
