/*
 * Keeps one count per bitmap in a lazily created static map shared by every BitmapRefTracker; only
 * classes in this package can change the counts. Each update runs under the map's lock.
 */
package com.eltevia.bitmap;

import android.graphics.Bitmap;

import java.util.HashMap;

// Process-wide bitmap reference counts; a bitmap is recycled once its count drops to zero.
public class GlobalRefCounter {
    private static HashMap refCounts;

    private static synchronized HashMap getRefCounts() {
        HashMap hashMap;
        synchronized (GlobalRefCounter.class) {
            if (refCounts == null) {
                refCounts = new HashMap();
            }
            hashMap = refCounts;
        }
        return hashMap;
    }

    static void addRef(Bitmap bitmap) {
        addRef(bitmap, 1);
    }

    static void addRef(Bitmap bitmap, int refCount) {
        if (bitmap != null) {
            HashMap cache = getRefCounts();
            synchronized (cache) {
                Integer oldCount = (Integer) cache.get(bitmap);
                if (oldCount == null) {
                    cache.put(bitmap, Integer.valueOf(refCount));
                } else {
                    cache.put(bitmap, Integer.valueOf(oldCount.intValue() + refCount));
                }
            }
        }
    }

    static void removeRef(Bitmap bitmap) {
        removeRef(bitmap, 1);
    }

    static void removeRef(Bitmap bitmap, int refCount) {
        if (bitmap != null) {
            HashMap cache = getRefCounts();
            synchronized (cache) {
                Integer oldCount = (Integer) cache.get(bitmap);
                if (oldCount != null) {
                    // Removing at least the stored count ends tracking and recycles the bitmap.
                    // For example, a stored 3 minus 2 leaves 1, while a stored 1 minus 2 recycles
                    // it. A bitmap that was never added is left alone.
                    if (oldCount.intValue() <= refCount) {
                        cache.remove(bitmap);
                        bitmap.recycle();
                    } else {
                        cache.put(bitmap, Integer.valueOf(oldCount.intValue() - refCount));
                    }
                }
            }
        }
    }
}
