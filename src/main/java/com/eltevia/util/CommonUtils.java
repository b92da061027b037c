/*
 * Static helpers: debug-only assertions, a 500 ms guard against repeated calls, the status bar
 * height read by reflection, and the MD5 hex digests that CacheManager uses to name cache files.
 */
package com.eltevia.util;

import android.os.SystemClock;

import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;

import java.lang.reflect.Field;
import java.security.MessageDigest;

public class CommonUtils {

    public static void assertDebug(String message) {
        // Fails only when Logger reports debug mode; otherwise the call does nothing.
        if (Logger.isDebug()) {
            throw new AssertionError(message);
        }
    }

    public static void assertDebugIf(boolean expression, String message) {
        if (!expression) {
            assertDebug(message);
        }
    }

    /**
     * Time of the last call that isRapidCall let through, on the elapsedRealtime clock.
     */
    private static long lastCallTime = 0;

    public static boolean isRapidCall() {
        long callTime = SystemClock.elapsedRealtime();
        long delta = callTime - lastCallTime;
        // Rejected calls do not move the mark. After a pass at 1,000 ms, calls at 1,300 and 1,450
        // return true, and a call at 1,600 passes and resets the mark.
        if (0 < delta && delta < 500) {
            return true;
        } else {
            lastCallTime = callTime;
            return false;
        }
    }

    public static int getStatusBarHeight() {
        int result = 0;
        try {
            // Reads the resource id from the platform's internal dimen class; any failure leaves
            // the result at 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            result = MainApplication.getInstance().getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String md5(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(content.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two hex digits, high nibble first, and the mask drops sign
                // extension. So byte 0xA5 gives "a5", and the 16-byte digest becomes a
                // 32-character lowercase string.
                sb.append(Integer.toHexString((b >> 4) & 0xf));
                sb.append(Integer.toHexString(b & 0xf));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
