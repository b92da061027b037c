/*
 * Memory cache that measures entries in whole kilobytes of pixel data against a budget in KB, and
 * hands each removed bitmap's cache reference back to ImageLoader's tracker.
 */
package com.eltevia.bitmap;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

class LruBitmapCache extends android.util.LruCache {
    public LruBitmapCache(int maxSizeInKB) {
        super(maxSizeInKB);
    }

    @TargetApi(12)
    private int getBitmapBytes(Bitmap bitmap) {
        // Below API 12 getByteCount is unavailable, so the size is computed as row bytes times
        // height.
        if (Build.VERSION.SDK_INT >= 12) {
            return bitmap.getByteCount();
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    // Entries are measured in KB, never less than 1
    protected int getSizeInKb(String key, Bitmap bitmap) {
        // For example, 40,000 bytes gives 39 KB, while 500 bytes gives 0 and is counted as 1.
        int kb = getBitmapBytes(bitmap) / 1024;
        if (kb == 0) {
            return 1;
        }
        return kb;
    }

    @Override
    protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
        onBitmapEvicted(evicted, (String) key, (Bitmap) oldValue, (Bitmap) newValue);
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        return getSizeInKb((String) key, (Bitmap) value);
    }

    /**
     * Called for eviction, explicit removal and replacement alike; it releases the old value's
     * reference, which recycles the bitmap when nothing else holds it.
     */
    protected void onBitmapEvicted(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        ImageLoader.refCounter.removeRef(oldValue);
    }
}
