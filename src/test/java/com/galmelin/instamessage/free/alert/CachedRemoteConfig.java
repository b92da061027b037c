package com.galmelin.instamessage.free.alert;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The remote config a device kept from an earlier run (files/HSRemoteConfig.conf, which
 * RestrictionManager reads at start before it downloads a new one): for tests whose job depends on
 * remote-config switches that the shared served config leaves off. dataXml is the body of "Data".
 */
public final class CachedRemoteConfig {

    private CachedRemoteConfig() {
    }

    public static void write(Context context, String dataXml) {
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>Data</key><dict>"
                + dataXml + "</dict></dict></plist>";
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "HSRemoteConfig.conf"))) {
            out.write(plist.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
