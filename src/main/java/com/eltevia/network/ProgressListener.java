/*
 * Receives fractional progress updates for an ongoing request.
 */
package com.eltevia.network;

public interface ProgressListener {
    public void onProgress(float progress);
}
