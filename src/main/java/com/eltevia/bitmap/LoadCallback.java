/*
 * Receives the outcome of an asynchronous load: the decoded bitmap, or the error.
 */
package com.eltevia.bitmap;

import android.graphics.Bitmap;

public interface LoadCallback {
    void onSuccess(Bitmap result);

    void onFailure(Throwable error);
}
