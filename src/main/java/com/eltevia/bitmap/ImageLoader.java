/*
 * Holds the static state behind BitmapLoader: one background HandlerThread on which asynchronous
 * decodes run in post order, an optional LRU memory cache, and the BitmapRefTracker that holds the
 * cache's references. The cache works only after initMemoryCache; until then lookups return null
 * and puts are ignored. A bitmap is counted once when it is put in the cache, and LruBitmapCache
 * releases that count when the entry is removed. So clearing or evicting an entry recycles the
 * bitmap unless a load still holds a reference to it.
 */
package com.eltevia.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

public class ImageLoader {
    private static android.util.LruCache memoryCache;
    private static HandlerThread loaderThread = new HandlerThread("HSImageLoader Thread");
    static Handler loaderHandler;
    static BitmapRefTracker refCounter = new BitmapRefTracker();
    static {
        loaderThread.start();
        loaderHandler = new Handler(loaderThread.getLooper());
    }

    static Bitmap getCachedBitmap(String cacheKey, Options opts) {
        Bitmap bitmap = null;
        if (memoryCache != null && !TextUtils.isEmpty(cacheKey)) {
            synchronized (memoryCache) {
                bitmap = (Bitmap) memoryCache.get(buildCacheKey(cacheKey, opts));
                if (bitmap == null) {
                    return bitmap;
                }
                refCounter.addRef(bitmap);
            }
            // The extra reference is held until the calling thread's looper runs again,
            // so the bitmap cannot be recycled before the caller gets to use it.
            Handler handler;
            try {
                handler = new Handler();

            } catch (Exception e1) {
                // No looper on the calling thread
                refCounter.removeRef(bitmap);
                return null;
            }
            final Bitmap posted = bitmap;
            if (!handler.postAtFrontOfQueue(new Runnable() {
                public void run() {
                    refCounter.removeRef(posted);
                }
            })) {
                refCounter.removeRef(bitmap);
            }
        }
        return bitmap;
    }

    public static void clearCache() {
        if (memoryCache != null) {
            synchronized (memoryCache) {
                memoryCache.evictAll();
            }
        }
    }

    /**
     * Only the first call with a positive size creates the cache; the size is in KB, as
     * LruBitmapCache measures it.
     */
    public static void initMemoryCache(int maxKB) {
        if (memoryCache == null && maxKB > 0) {
            memoryCache = new LruBitmapCache(maxKB);
        }
    }

    static void putCachedBitmap(String cacheKey, Bitmap bitmap, Options opts) {
        if (bitmap != null && memoryCache != null && !TextUtils.isEmpty(cacheKey)) {
            synchronized (memoryCache) {
                // The reference is taken before the put; if the put replaces an entry for the same
                // key, the old bitmap is released separately through entryRemoved.
                refCounter.addRef(bitmap);
                memoryCache.put(buildCacheKey(cacheKey, opts), bitmap);
            }
        }
    }

    /**
     * A plain lookup that takes no reference; callers that keep the bitmap add their own.
     */
    static Bitmap peekCachedBitmap(String cacheKey, Options opts) {
        Bitmap bitmap = null;
        if (memoryCache != null && !TextUtils.isEmpty(cacheKey)) {
            bitmap = (Bitmap) memoryCache.get(buildCacheKey(cacheKey, opts));
        }
        return bitmap;
    }

    /**
     * For example, key a.png with inPurgeable, inDither and inInputShareable false, inDensity,
     * inScreenDensity and inTargetDensity 0, inSampleSize 2, no preferred config and inScaled true
     * becomes a.png_F0F2F0T0_0. Null options leave the key unchanged.
     */
    private static String buildCacheKey(String key, Options opts) {
        if (opts == null) {
            return key;
        }
        StringBuilder builder = new StringBuilder(key);
        builder.append("_").append(opts.inPurgeable ? "T" : "F").append(opts.inDensity).append(opts.inDither ? "T" : "F")
                .append(opts.inSampleSize).append(opts.inInputShareable ? "T" : "F").append(opts.inPreferredConfig != null ? opts.inPreferredConfig.ordinal() : 0)
                .append(opts.inScaled ? "T" : "F").append(opts.inScreenDensity).append("_").append(opts.inTargetDensity);
        return builder.toString();
    }
}
