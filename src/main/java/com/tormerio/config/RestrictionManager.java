package com.tormerio.config;

import android.content.Context;

import com.tormerio.remoteconfig.core.RemoteConfigManager;
import com.tormerio.util.AppContext;
import com.tormerio.util.Logger;
import com.tormerio.util.MapUtils;
import com.tormerio.util.PlistParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;

/**
 * The remote config: a plist fetched over HTTP and kept in the app's files folder under a local
 * name (HSRemoteConfig.conf). Until a download succeeds the last stored copy is used, else the copy
 * of that name in the assets, else an empty map. Its settings sit in the "Data" dictionary
 * (getString and friends read below it); getConfigMap gives the whole plist.
 */
public class RestrictionManager {

    private static RestrictionManager instance;

    private volatile Map configMap = new HashMap();

    public static synchronized RestrictionManager getInstance() {
        if (instance == null) {
            instance = new RestrictionManager();
        }
        return instance;
    }

    /**
     * Loads the stored copy at once, then downloads url on a background thread, stores it under
     * fileName, and has RemoteConfigManager load the alerts. assetName names the bundled copy
     * (null: the same as fileName); observer, when given, is told once the download succeeded.
     */
    public void fetchConfig(final String url, final String fileName, String assetName, final Observer observer) {
        final Context context = AppContext.context;
        final File file = new File(context.getFilesDir(), fileName);
        Map local = readLocal(context, file, assetName == null ? fileName : assetName);
        if (local != null) {
            configMap = local;
        }
        new Thread("RemoteConfigFetch") {
            @Override
            public void run() {
                try {
                    byte[] bytes = download(url);
                    Map map = PlistParser.parse(new ByteArrayInputStream(bytes));
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(bytes);
                    } finally {
                        out.close();
                    }
                    configMap = map;
                    Logger.log("RestrictionManager", "remote config loaded from " + url);
                    if (observer != null) {
                        observer.update(null, VersionControlKeys.remoteConfigLoadedNotification);
                    }
                } catch (Exception e) {
                    Logger.error("RestrictionManager", "remote config fetch failed: " + e);
                }
                RemoteConfigManager.getInstance().loadAsync();
            }
        }.start();
    }

    private static Map readLocal(Context context, File file, String assetName) {
        InputStream in = null;
        try {
            if (file.exists()) {
                in = new FileInputStream(file);
            } else {
                in = context.getAssets().open(assetName);
            }
            return PlistParser.parse(in);
        } catch (Exception e) {
            Logger.debug("RestrictionManager", "no local remote config: " + e);
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** The whole remote config (never null). */
    public Map getConfigMap() {
        return configMap;
    }

    /** The "Data" dictionary of the remote config (never null). */
    public Map getDataMap() {
        Map data = MapUtils.getMap(configMap, VersionControlKeys.dataKey);
        return data == null ? new HashMap() : data;
    }

    public String getString(String... path) {
        return MapUtils.getString(getDataMap(), null, path);
    }

    public String getStringWithDefault(String defaultValue, String[] path) {
        return MapUtils.getString(getDataMap(), defaultValue, path);
    }

    /** The device's country (from the locale) is listed in Data/RestrictedRegions. */
    public boolean isRestrictedUser() {
        List regions = MapUtils.getList(getDataMap(), "RestrictedRegions");
        if (regions == null) {
            return false;
        }
        String country = Locale.getDefault().getCountry();
        for (Object region : regions) {
            if (String.valueOf(region).equalsIgnoreCase(country)) {
                return true;
            }
        }
        return false;
    }
}
