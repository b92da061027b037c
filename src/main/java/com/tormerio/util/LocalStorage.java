package com.tormerio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Keeps a map (of serializable values) in a file of the app's private files folder, one file per key.
 */
public class LocalStorage {

    private static File fileFor(String key) {
        return new File(AppContext.context.getFilesDir(), "LocalStorage_" + key);
    }

    /** The stored map, or null when nothing was stored under the key or it cannot be read. */
    public static HashMap load(String key) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return (HashMap) in.readObject();
        } catch (Exception e) {
            Logger.error("LocalStorage", "load " + key + " failed: " + e);
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static boolean save(HashMap map, String key) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(fileFor(key)));
            out.writeObject(map);
            return true;
        } catch (Exception e) {
            Logger.error("LocalStorage", "save " + key + " failed: " + e);
            return false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }
}
