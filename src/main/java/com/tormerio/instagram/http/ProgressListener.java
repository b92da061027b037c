/*
 * Receives the connection progress HttpRequest reports after each data chunk.
 */
package com.tormerio.instagram.http;

public interface ProgressListener {
    void onProgress(float progress);
}
