/*
 * Events a connection reports to a request: headers received, failure, completion, progress.
 */
package com.eltevia.network;

import java.util.Map;

public abstract interface RequestCallback {
    public abstract void onResponse(int code, String contentType, Map headers);

    public abstract void onError(boolean recoverable, Exception e);

    public abstract void onFinished();

    public abstract void onProgress();
}
