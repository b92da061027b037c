package com.galmelin.instamessage.free.api;

import com.eltevia.network.ResponseListener;

import org.json.JSONObject;

/**
 * A ResponseListener that reports both outcomes through one method: success with the reply JSON,
 * failure with a null reply.
 */
public abstract class RequestListener implements ResponseListener {

    public abstract void onFinished(boolean success, JSONObject response);

    @Override
    public void onSuccess(Object data) {
        onFinished(true, (JSONObject) data);
    }

    @Override
    public void onFail(int returnCode, boolean recoverable, String message) {
        onFinished(false, null);
    }
}
