package com.tormerio.instagram.core;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * One-time setup of the Instagram client: the sign-in web view keeps its session in cookies, so
 * they are accepted from the start.
 */
public class SdkInitializer {

    public static void initialize(Context context) {
        CookieManager.getInstance().setAcceptCookie(true);
    }
}
