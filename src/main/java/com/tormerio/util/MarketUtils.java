package com.tormerio.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The app stores ("markets"): which one this build is for and how to open an app's page in each.
 * Read once from the assets plist named in init (market.conf):
 *   Market   - the name of this build's market, e.g. "GooglePlay"
 *   Markets  - per market name: Package (the store app), URL and WebURL (with %s for the app's package).
 */
public class MarketUtils {

    private static MarketUtils instance;

    private static Map config = new HashMap();

    public static synchronized MarketUtils getInstance() {
        if (instance == null) {
            instance = new MarketUtils();
        }
        return instance;
    }

    public static void init(Context context, String assetName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);
            config = PlistParser.parse(in);
        } catch (Exception e) {
            Logger.error("MarketUtils", com.tormerio.config.VersionControlKeys.missingMarketPlistMessage + " " + e);
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** This build's market. */
    private String getMarket() {
        return MapUtils.getString(config, "Market");
    }

    private Map getMarketInfo(String market) {
        return MapUtils.getMap(MapUtils.getMap(config, "Markets"), market);
    }

    /** The market is known and its store app is installed. */
    public boolean isMarketAvailable(Context context, String market) {
        Map info = getMarketInfo(market);
        if (info == null) {
            return false;
        }
        String storePackage = MapUtils.getString(info, "Package");
        if (storePackage == null) {
            return true;
        }
        try {
            context.getPackageManager().getPackageInfo(storePackage, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens this app's page in this build's market, to rate it. */
    public void goToRate(Activity activity) {
        openMarket(activity, activity.getPackageName());
    }

    /** Opens the app's page in this build's market. */
    public void openMarket(Activity activity, String packageName) {
        openMarket(activity, getMarket(), packageName);
    }

    /** Opens the app's page in the named market: the store app, else its web page. */
    public void openMarket(Context context, String market, String packageName) {
        Map info = getMarketInfo(market);
        String url = info == null ? "market://details?id=%s" : MapUtils.getString(info, "URL");
        String webUrl = info == null ? null : MapUtils.getString(info, "WebURL");
        if (!start(context, String.format(url, packageName)) && webUrl != null) {
            start(context, String.format(webUrl, packageName));
        }
    }

    private static boolean start(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.error("MarketUtils", "no activity for " + url);
            return false;
        }
    }
}
