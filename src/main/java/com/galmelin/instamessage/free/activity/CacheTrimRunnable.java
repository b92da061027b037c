/*
 * Measures the external and internal cache directories in megabytes and trims them when their sum
 * is above 100 MB. Trimming clears expired videos and expired cache entries, then logs the
 * measured size. It is queued through trimCacheIfNeeded on each background event.
 */
package com.galmelin.instamessage.free.activity;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.tormerio.util.Logger;
import com.eltevia.util.CacheManager;

import java.util.HashMap;
import java.util.Map;

class CacheTrimRunnable implements Runnable {
    final MainTabsController owner;

    CacheTrimRunnable(MainTabsController o) {
        owner = o;
    }

    @Override
    public void run() {
        float sdCacheSize = CacheManager.getSizeInMb(CacheManager.getExternalCacheDirPath());
        float nativeCacheSize = CacheManager.getSizeInMb(CacheManager.getInternalCacheDirPath());
        float cacheSizeInMB = sdCacheSize + nativeCacheSize;
        Logger.log("sdCacheSize:" + sdCacheSize + " nativeCacheSize:" + nativeCacheSize + " cacheSizeInMB:" + cacheSizeInMB);
        // Example: 60.5 MB external plus 45 MB internal gives 105.5, so trimming runs and the
        // event carries "105.5MB". A total of exactly 100 does nothing.
        if (cacheSizeInMB <= 100) {
        } else {
            // 10 minutes and 240 hours in milliseconds
            CacheManager.clearExpiredVideos(600000L);
            CacheManager.clearExpiredCache(864000000L);

            Map<String, String> map = new HashMap<String, String>();
            map.put("Size", cacheSizeInMB + "MB");
            FlurryReporter.logEvent("Video_Cache_Delete", map);
        }
    }
}
