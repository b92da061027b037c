/*
 * Tracks how many references each owner object holds on each bitmap, so one owner's references can
 * be dropped together with releaseOwner, or every owner's with releaseAll. Each single add or
 * remove changes the global count by one, while a bulk release subtracts an owner's whole count in
 * one call. All access to the owner map is synchronized on that map.
 */
package com.eltevia.bitmap;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// Counts bitmap references per owner and forwards them to GlobalRefCounter.
public class BitmapRefTracker {
    /**
     * Maps each owner to an inner map of Bitmap to Integer count; removeRef drops an owner's inner
     * map once its last reference is gone.
     */
    private HashMap bitmapRefs = new HashMap();

    /**
     * For example, an inner map {b=2} leads to GlobalRefCounter.removeRef(b, 2), and then the map
     * is emptied. Callers hold the bitmapRefs lock when calling it.
     */
    private void releaseMap(HashMap hashMap) {
        if (hashMap != null) {
            for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                Integer refCount = (Integer) entry.getValue();
                if (refCount != null) {
                    GlobalRefCounter.removeRef((Bitmap) entry.getKey(), refCount.intValue());
                }
            }
            hashMap.clear();
        }
    }

    public void releaseAll() {
        synchronized (this.bitmapRefs) {
            for (Map.Entry entry : (Set<Map.Entry>) this.bitmapRefs.entrySet()) {
                releaseMap((HashMap) entry.getValue());
            }
            this.bitmapRefs.clear();
        }
    }

    public void releaseOwner(Object owner) {
        synchronized (this.bitmapRefs) {
            HashMap refs = (HashMap) this.bitmapRefs.remove(owner);
            if (refs != null) {
                releaseMap(refs);
            }
        }
    }

    /**
     * Uses the tracker itself as the owner, as the loaders do.
     */
    public void addRef(Bitmap bitmap) {
        addRef(this, bitmap);
    }

    public void addRef(Object owner, Bitmap bitmap) {
        if (owner != null && bitmap != null) {
            synchronized (this.bitmapRefs) {
                HashMap refs = (HashMap) this.bitmapRefs.get(owner);
                if (refs == null) {
                    refs = new HashMap();
                    this.bitmapRefs.put(owner, refs);
                }
                Integer refCount = (Integer) refs.get(bitmap);
                if (refCount == null) {
                    refs.put(bitmap, Integer.valueOf(1));
                } else {
                    refs.put(bitmap, Integer.valueOf(refCount.intValue() + 1));
                }
                GlobalRefCounter.addRef(bitmap);
            }
        }
    }

    public void removeRef(Bitmap bitmap) {
        removeRef(this, bitmap);
    }

    public void removeRef(Object owner, Bitmap bitmap) {
        if (owner != null && bitmap != null) {
            synchronized (this.bitmapRefs) {
                HashMap refs = (HashMap) this.bitmapRefs.get(owner);
                if (refs != null) {
                    // Removing a bitmap that this owner never added leaves the global count
                    // untouched.
                    Integer refCount = (Integer) refs.get(bitmap);
                    if (refCount != null) {
                        // A count of 1 removes the entry instead of storing 0.
                        if (refCount.intValue() == 1) {
                            refs.remove(bitmap);
                        } else {
                            refs.put(bitmap, Integer.valueOf(refCount.intValue() - 1));
                        }
                        GlobalRefCounter.removeRef(bitmap);
                    }
                    if (refs.isEmpty()) {
                        this.bitmapRefs.remove(owner);
                    }
                }
            }
        }
    }

    protected void finalize() throws Throwable {
        releaseAll();
        super.finalize();
    }
}
