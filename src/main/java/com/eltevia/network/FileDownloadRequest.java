/*
 * GET request that writes the downloaded body to a cache file path derived from the URL, then
 * passes the same bytes to the listener. Creation is skipped when the file is already cached. A
 * write failure turns the finished download into a failure and removes the partial file, so a
 * later create will download it again.
 */
package com.eltevia.network;

import android.text.TextUtils;

import com.eltevia.events.MainApplication;
import com.eltevia.util.CacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDownloadRequest extends NetworkRequest {

    private String filePath;

    public FileDownloadRequest(String url, String path, ResponseListener listener) {
        super(url, listener);
        filePath = path;
    }

    /**
     * Returns null for an empty URL or when the cached file already exists, so callers must check
     * for null before starting.
     */
    public static FileDownloadRequest create(String url, ResponseListener listener) {
        if (!TextUtils.isEmpty(url)) {
            String cachedPath = CacheManager.getCachedFilePath(url);
            if (!new File(cachedPath).exists()) {
                return new FileDownloadRequest(url, cachedPath, listener);
            }
        }
        return null;
    }

    @Override
    public boolean isSameRequest(NetworkRequest other) {
        // Two downloads match when they are of the same class and have equal URLs.
        return getClass() == other.getClass() && getUrl().equals(other.getUrl());
    }

    @Override
    public boolean onData(byte[] data) {
        // With no target path the bytes are delivered without being written.
        if (!TextUtils.isEmpty(filePath)) {

            FileOutputStream fos = null;
            try {
                new File(filePath).getParentFile().mkdirs();
                // Opened with append false, so any existing file at the path is overwritten.
                fos = new FileOutputStream(filePath, false);
                fos.write(data);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                // Reported as recoverable, using the connection's response code, which is still
                // available because onFinished releases the connection only after onData.
                fail(getErrorCode(), true, e.getMessage());
                if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("No space left on device")) {
                    MainApplication.eventBus.post("SYSTEM_NO_SPACE_LEFT_ON_DEVICE");
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // Deleting the partial file keeps create from treating it as a cached copy.
                new File(filePath).delete();
                // Returning false makes onFinished mark the request Failed, and deliver is not
                // reached.
                return false;
            }

        }
        deliver(data);
        return true;
    }
}
