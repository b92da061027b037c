/*
 * An ImageView that shows bitmaps loaded from a local path or a cache key, through a BitmapLoader
 * that is built lazily from decodeOptions and displayOptions. Each load first cancels the previous
 * one and tries the loader's memory cache. If that misses, it either decodes inside the call or
 * shows a placeholder and loads asynchronously, with the result routed through wrapCallback. The
 * overridden setImageBitmap and setImageResource cancel pending work, release bitmaps held in
 * resultHolder and record the outcome in loadStatus. A RepeatTimer can also cycle background
 * resources as a frame animation, and any load or cancel stops it.
 */
package com.eltevia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import com.tormerio.util.Logger;
import com.eltevia.bitmap.BitmapLoader;
import com.eltevia.bitmap.BitmapRefTracker;
import com.eltevia.bitmap.LoadCallback;
import com.eltevia.network.NetworkRequestQueue;
import com.eltevia.network.ProgressListener;
import com.eltevia.util.CacheManager;
import com.eltevia.util.RepeatTimer;

public class HSIMImageView extends ImageView {

    /**
     * Keeps a reference to the bitmap on screen; it is released before any new bitmap or resource
     * is shown.
     */
    private BitmapRefTracker resultHolder = new BitmapRefTracker();
    private BitmapFactory.Options decodeOptions = BitmapLoader.defaultOptions;
    private LoadStatus loadStatus = LoadStatus.INIT;
    /**
     * Failure image: a positive id shows that resource, 0 clears the image, and the default -1
     * leaves whatever is shown.
     */
    private int failedResId = -1;

    private ProgressListener progressListener;
    private BitmapLoader imageLoader;
    /**
     * Request queue handed to each BitmapLoader when it is built.
     */
    public NetworkRequestQueue displayOptions;
    RepeatTimer frameTask;

    public HSIMImageView(Context context) {
        super(context);
    }

    public HSIMImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HSIMImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Adapts a caller's callback for async loads. Success goes through setImageBitmap and failure
     * shows the failure image. On failure the caller gets an ImageLoadException naming this view
     * rather than the loader's throwable.
     */
    private LoadCallback wrapCallback(final LoadCallback callback) {
        return new LoadCallback() {

            @Override
            public void onSuccess(Bitmap bitmap) {
                setImageBitmap(bitmap);
                if (callback != null) {
                    callback.onSuccess(bitmap);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                showFailed();
                if (callback != null) {
                    callback.onFailure(new ImageLoadException(HSIMImageView.this));
                }
            }
        };
    }

    /**
     * A non-positive id keeps the current image. super is used so the override does not cancel the
     * load that is about to start. LOADING is the state that cancelLoad later turns into CANCELED.
     */
    private void showPlaceholder(int phResId) {
        if (phResId > 0) {
            super.setImageResource(phResId);
        }
        loadStatus = LoadStatus.LOADING;
    }

    /**
     * Returns false only for a null bitmap. The memory-cache lookup passes notifyOnFailure false,
     * so a miss stays silent and the caller can fall back to decoding or loading.
     */
    private boolean applyBitmap(Bitmap bitmap, boolean notifyOnFailure,
                                LoadCallback callback) {
        if (bitmap == null) {
            if (notifyOnFailure && callback != null) {
                callback.onFailure(new ImageLoadException(this));
            }
            return false;
        } else {
            setImageBitmap(bitmap);
            if (callback != null) {
                callback.onSuccess(bitmap);
            }
            return true;
        }
    }

    /**
     * Returns true when the request is settled here: either a memory-cache hit, or an empty path,
     * which releases the old bitmap and reports failure. False means the caller must decode or
     * load.
     */
    private boolean loadSource(String imagePath, LoadCallback callback) {
        cancelLoad();
        if (!TextUtils.isEmpty(imagePath)) {
            Bitmap bitmap = getImageLoader().getMemoryBitmap(imagePath);
            return applyBitmap(bitmap, false, callback);
        } else {
            resultHolder.releaseAll();
            showFailed();
            if (callback != null) {
                callback.onFailure(new ImageLoadException(this));
            }
            return true;
        }
    }

    /**
     * Options are passed when the loader is built, so later reassignment of decodeOptions or
     * displayOptions reaches only loaders built afterwards.
     */
    private BitmapLoader createImageLoader() {
        BitmapLoader loader = new BitmapLoader();
        loader.setRequestQueue(displayOptions);
        loader.setDecodeOptions(decodeOptions);
        return loader;
    }

    /**
     * Uses super so the override's cancel and release steps are skipped. FAILED is set even when
     * failedResId is negative and the image stays unchanged.
     */
    final void showFailed() {
        if (failedResId > 0) {
            super.setImageResource(failedResId);
        } else if (failedResId == 0) {
            super.setImageBitmap(null);
        }
        loadStatus = LoadStatus.FAILED;
    }

    /**
     * A loader that reports isCancelled, as after cancelLoad, is replaced by a fresh one on the
     * next request.
     */
    private BitmapLoader getImageLoader() {
        if (imageLoader == null || imageLoader.isCancelled()) {
            imageLoader = createImageLoader();
        }
        return imageLoader;
    }

    public void cancelFrames() {
        if (frameTask != null) {
            frameTask.stop();
            frameTask = null;
        }
    }

    /**
     * frames must be non-empty, since the first tick reads frames[0]. With three frames and
     * loopEnable false, the ticks show frames 0, 1 and 2 and then stop the timer. With looping,
     * the index wraps back to 0.
     */
    public void playFrames(final int[] frames, int interval, final boolean loopEnable) {
        cancelFrames();
        frameTask = RepeatTimer.scheduleRepeating(interval, new Runnable() {

            private int index = 0;

            @Override
            public void run() {
                setBackgroundResource(frames[index]);
                index++;
                if (index >= frames.length) {
                    if (loopEnable) {
                        index = 0;
                    } else {
                        frameTask.stop();
                    }
                }
            }
        }, 0);
    }

    /**
     * @param imagePath  图片本地路径
     * @param sync 同步模式
     * @param phResId 占位图
     * @param callback 回调
     * @return true-图片加载完成，false-图片异步加载未完成
     */
    public boolean loadImage(final String imagePath, boolean sync, int phResId, final LoadCallback callback) {
        // There are three outcomes. The request is settled by loadSource, or it is decoded within
        // this call when sync is set. Otherwise a placeholder is shown with an async load, the
        // callback fires later, and false is returned.
        if (loadSource(imagePath, callback)) {
            return true;
        } else if (sync) {
            Bitmap bitmap = getImageLoader().loadBitmap(imagePath);
            return applyBitmap(bitmap, true, callback);
        } else {
            showPlaceholder(phResId);
            getImageLoader().loadAsync(imagePath, wrapCallback(callback));
            return false;
        }
    }

    public void cancelLoad() {
        // Only an in-progress load becomes CANCELED; FINISHED and FAILED are kept.
        if (loadStatus == LoadStatus.LOADING) {
            loadStatus = LoadStatus.CANCELED;
        }
        cancelFrames();
        getImageLoader().cancelAll();
    }

    /**
     * Resolves url to a cached file path and then proceeds like loadImage. The difference is that
     * the async branch hands the url itself to loadWithDownload and reports progress to
     * progressListener.
     */
    public boolean loadImageByKey(final String url, boolean sync, int phResId, final LoadCallback callback) {
        String imagePath = CacheManager.getCachedFilePath(url);
        if (loadSource(imagePath, callback)) {
            return true;
        } else if (sync) {
            Bitmap bitmap = getImageLoader().loadBitmap(imagePath);
            return applyBitmap(bitmap, true, callback);
        }
        showPlaceholder(phResId);
        getImageLoader().loadWithDownload(url, wrapCallback(callback),
                progressListener);
        return false;
    }

    public void clearBitmap() {
        setImageBitmap(null);
    }

    public LoadStatus getImageLoadStatus() {
        return loadStatus;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any Throwable thrown while drawing is logged instead of propagating out of the draw
        // pass.
        try {
            super.onDraw(canvas);
        }catch (Throwable e){
            Logger.error(e.toString());
        }
    }

    public void setBitmapFactoryOptions(BitmapFactory.Options options) {
        this.decodeOptions = options;
    }

    public void setFailedImageResId(int failedResId) {
        this.failedResId = failedResId;
    }

    /**
     * Cancelling first keeps a pending load from replacing this bitmap later. Old references are
     * released before the new one is added, and even a null bitmap counts as FINISHED.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        cancelLoad();
        resultHolder.releaseAll();
        resultHolder.addRef(bitmap);
        super.setImageBitmap(bitmap);
        loadStatus = LoadStatus.FINISHED;
    }

    public void setImageDrawable(String dId) {
        // Looks up a drawable by name in the app's own package. getIdentifier returns 0 for an
        // unknown name, which setImageResource treats as a failure.
        int resourceId = getContext().getResources().getIdentifier(
                getContext().getPackageName() + ":drawable/" + dId, null, null);
        setImageResource(resourceId);
    }

    @Override
    public void setImageResource(int resId) {
        cancelLoad();
        resultHolder.releaseAll();
        // A non-positive id shows the failure image instead of calling super.
        if (resId <= 0) {
            showFailed();
        } else {
            super.setImageResource(resId);
            loadStatus = LoadStatus.FINISHED;
        }
    }

    public void setRemoteProgressListener(
            ProgressListener pl) {
        this.progressListener = pl;
    }
}
