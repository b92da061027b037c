/*
 * Loads bitmaps from files, app assets or URLs through the shared memory cache in ImageLoader,
 * which is keyed by path plus decode options. Asynchronous loads are decoded one at a time on
 * ImageLoader's loader thread. Each result is posted back to a Handler created on the calling
 * thread, so callers of the async methods need a Looper. URL loads first download into a cache
 * file path and then use the same file decode. A per-task BitmapRefTracker keeps each delivered
 * bitmap from being recycled until its callback has returned, and cancelAll sets a flag that stops
 * later loads and callbacks.
 */
package com.eltevia.bitmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Handler;
import android.text.TextUtils;

import com.eltevia.events.MainApplication;
import com.eltevia.network.NetworkRequestQueue;
import com.eltevia.network.FileDownloadRequest;
import com.eltevia.network.ProgressListener;
import com.eltevia.network.RequestState;
import com.eltevia.network.ResponseListener;
import com.eltevia.util.CacheManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class BitmapLoader {
    /**
     * Copied into decodeOptions when each loader is constructed, so assigning it later does not
     * change loaders that already exist.
     */
    public static Options defaultOptions = null;
    /**
     * Downloads started by loadWithDownload that have not finished yet; forgetRequest removes
     * finished entries on the thread that started the download.
     */
    private final ArrayList pendingRequests = new ArrayList();
    /**
     * Read on the loader thread and inside posted callbacks; once true, loadInBackground queues
     * nothing new and results that are already decoded are dropped.
     */
    boolean cancelled;
    /**
     * Passed to every decode and folded into the cache key, so one path decoded with different
     * options is cached as separate entries.
     */
    Options decodeOptions = defaultOptions;
    private NetworkRequestQueue requestQueue;

    /**
     * Only requests in the Running state get cancel(); the rest are just dropped from the list.
     * Decode tasks already queued on the loader thread still run, but they see the flag and
     * deliver nothing.
     */
    public void cancelAll() {
        cancelled = true;
        Iterator requests = pendingRequests.iterator();
        while (requests.hasNext()) {
            FileDownloadRequest request = (FileDownloadRequest) requests.next();
            if (request.getState() == RequestState.Running) {
                request.cancel();
            }
        }
        pendingRequests.clear();
    }

    public void setDecodeOptions(Options opts) {
        this.decodeOptions = opts;
    }

    public void setRequestQueue(NetworkRequestQueue queue) {
        this.requestQueue = queue;
    }

    /**
     * The removal is posted to the handler rather than done in place, so pendingRequests changes
     * on the handler's thread whatever thread the listener runs on.
     */
    private void forgetRequest(Handler handler, final FileDownloadRequest request) {
        handler.post(new Runnable() {
            public void run() {
                pendingRequests.remove(request);
            }
        });
    }

    // Decodes on the loader thread (from assets if an AssetManager is given, else from a file)
    // and reports back on the calling thread's handler.
    private boolean loadInBackground(final AssetManager assetManager, final String cacheKey, final LoadCallback callback) {
        // Returns false without queuing anything for a null key or callback, or after cancelAll;
        // true only means the task was posted, not that decoding will succeed.
        if (cacheKey == null || callback == null || cancelled) {
            return false;
        }
        // Created on the calling thread, so it needs that thread's Looper (the no-argument Handler
        // constructor throws without one), and results arrive on that thread.
        final Handler handler = new Handler();
        ImageLoader.loaderHandler.post(new Runnable() {
            // Each task has its own tracker to hold the bitmap it delivers; finalize releases
            // anything still held if the task is collected with references outstanding.
            private final BitmapRefTracker refTracker = new BitmapRefTracker();

            protected void finalize() throws Throwable {
                refTracker.releaseAll();
                super.finalize();
            }

            public void run() {
                if (!cancelled) {
                    // A cache hit is counted in refTracker before delivery, so an eviction between
                    // here and the callback cannot recycle the bitmap.
                    Bitmap bitmap = ImageLoader.peekCachedBitmap(cacheKey, decodeOptions);
                    Throwable error = null;
                    if (bitmap != null) {
                        refTracker.addRef(bitmap);
                        deliverResult(bitmap, null);
                        return;
                    }
                    if (assetManager != null) {

                        // An error from opening the asset or decoding it leaves bitmap null, and
                        // it is reported below as a decode error; the stream is closed either way.
                        InputStream is = null;
                        try {
                            is = assetManager.open(cacheKey);
                            bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
                        } catch (IOException e) {
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e2) {
                            }
                        }
                    } else {
                        File f = new File(cacheKey);
                        if (f.exists()) {
                            // Every file read stamps the file's modification time with the current
                            // time.
                            f.setLastModified(System.currentTimeMillis());
                            bitmap = BitmapFactory.decodeFile(cacheKey, decodeOptions);
                        }
                    }
                    if (bitmap == null) {
                        // After cancelAll, a failed decode ends silently and onFailure is not
                        // called.
                        if (cancelled) {
                            return;
                        }
                        error = new Error("bitmap decode error (" + cacheKey + ")");
                    } else {
                        // Success adds two references: this one for the pending delivery, and one
                        // in putCachedBitmap for the cache entry, which is added only when the
                        // memory cache exists.
                        refTracker.addRef(bitmap);
                        ImageLoader.putCachedBitmap(cacheKey, bitmap, decodeOptions);
                    }

                    deliverResult(bitmap, error);
                }
            }

            // The posted runnable drops refTracker's reference after the callback, even when the
            // cancelled flag skips the callback. If post returns false the runnable never runs, so
            // the reference is dropped at once. For a null bitmap, removeRef does nothing.
            private void deliverResult(final Bitmap bitmap, final Throwable error) {
                if (!handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            if (bitmap != null) {
                                callback.onSuccess(bitmap);
                            } else {
                                callback.onFailure(error);
                            }
                        }
                        refTracker.removeRef(bitmap);
                    }
                })) {
                    refTracker.removeRef(bitmap);
                }
            }
        });
        return true;
    }

    public boolean loadAsync(String path, LoadCallback callback) {
        return loadInBackground(null, path, callback);
    }

    public boolean loadAssetAsync(String assetPath, LoadCallback callback) {
        return loadInBackground(MainApplication.getInstance().getAssets(), assetPath, callback);
    }

    /**
     * Returns false only for an empty url or a null callback, and true otherwise. For example,
     * when CacheManager maps the url to a path that already exists, no request is made and the
     * call is simply loadAsync on that path.
     */
    public boolean loadWithDownload(final String url, final LoadCallback callback, ProgressListener progressCallback) {
        if (TextUtils.isEmpty(url) || callback == null) {
            return false;
        }
        String localFile = CacheManager.getCachedFilePath(url);
        if (new File(localFile).exists()) {
            loadAsync(localFile, callback);
        } else {
            final Handler mainHandler = new Handler();
            final String str = localFile;
            // The listener is built before the request exists, so it reaches the request through
            // this one-slot array, which is filled in before the request can start.
            final FileDownloadRequest[] requestRef = new FileDownloadRequest[1];
            FileDownloadRequest request = new FileDownloadRequest(url, localFile, new ResponseListener() {
                public void onSuccess(Object result) {
                    forgetRequest(mainHandler, requestRef[0]);
                    loadAsync(str, callback);
                }

                // The failure is posted to the caller's thread and skipped after cancelAll;
                // statusCode and canceled are not passed on, and only errorMessage reaches the
                // callback, wrapped in an Exception.
                public void onFail(int statusCode, boolean canceled, String errorMessage) {
                    forgetRequest(mainHandler, requestRef[0]);
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                if (!cancelled) {
                                    callback.onFailure(new Exception(errorMessage));
                                }
                            }
                        });
                    }
                }
            });
            requestRef[0] = request;
            request.setProgressListener(progressCallback);
            // The request is tracked before it starts so that cancelAll can reach it; a queue,
            // when one is set, schedules it, and otherwise it starts at once.
            pendingRequests.add(request);
            if (requestQueue != null) {
                requestQueue.submit(request);
            } else {
                request.start();
            }
        }
        return true;
    }

    /**
     * Runs on the caller's thread: it returns a cache hit, or else decodes the file if it exists.
     * It returns null for a missing file or a failed decode, and failures are not cached. The
     * caller gets no counted reference of its own; only the cache entry holds one.
     */
    public Bitmap loadBitmap(String path) {
        Bitmap bitmap = ImageLoader.peekCachedBitmap(path, decodeOptions);
        if (bitmap == null) {
            File f = new File(path);
            if (f.exists()) {
                f.setLastModified(System.currentTimeMillis());
                bitmap = BitmapFactory.decodeFile(path, decodeOptions);
            }
            if (bitmap != null) {
                ImageLoader.putCachedBitmap(path, bitmap, decodeOptions);
            }
        }
        return bitmap;
    }

    /**
     * Works like loadBitmap but reads from the app's assets; an IOException from open or decode
     * gives null.
     */
    public Bitmap loadFromAssets(String assetPath) {
        Bitmap bitmap = ImageLoader.peekCachedBitmap(assetPath, decodeOptions);
        if (bitmap == null) {
            InputStream is = null;
            try {
                AssetManager assets = MainApplication.getInstance().getAssets();
                is = assets.open(assetPath);
                bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
            } catch (IOException e) {
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                }
            }
            if (bitmap != null) {
                ImageLoader.putCachedBitmap(assetPath, bitmap, decodeOptions);
            }
        }
        return bitmap;
    }

    /**
     * Unlike the peek used by the loads, this takes a temporary reference that is held until the
     * calling thread's looper runs again. It returns null on a thread without a Looper.
     */
    public Bitmap getMemoryBitmap(String cacheKey) {
        return ImageLoader.getCachedBitmap(cacheKey, decodeOptions);
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
