package com.tormerio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** The application context and the activity in front, shared by the libraries. */
public class AppContext {

    public static Context context;

    public static Activity activity;

    public static boolean isAppInstalled(String urlScheme) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
        return context != null && !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
