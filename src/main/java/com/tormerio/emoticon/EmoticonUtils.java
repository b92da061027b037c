package com.tormerio.emoticon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.galmelin.instafriends.R;
import com.tormerio.util.PlistParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers of the emoticon library: units, plist loading, typed map getters, images and
 * unzipping. An "enabled" flag on the image loaders means the path is an asset path; otherwise it
 * is a file path (downloaded and received stickers).
 */
public class EmoticonUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sticker sizes are stored in pixels of the @2x images, that is xhdpi pixels; this converts
     * them to pixels of the screen.
     */
    public static int toPixels(Context context, int xhdpiPixels) {
        return Math.round(xhdpiPixels * context.getResources().getDisplayMetrics().densityDpi
                / (float) DisplayMetrics.DENSITY_XHIGH);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Root of the downloaded and received emoticon files. Sticker packs are fetched into
     * emoticons/Sticker/v<version>/ under the files folder, which StickerDataSource reads back.
     */
    public static File getBaseDir(Context context) {
        return new File(context.getFilesDir(), "emoticons");
    }

    /**
     * Reads a plist from the assets. Returns null when it is missing or unreadable.
     */
    public static Map loadAssetPlist(Context context, String assetPath) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            return PlistParser.parse(in);
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Reads a plist from the file system. Returns null when it is missing or unreadable.
     */
    public static Map loadPlist(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            return PlistParser.parse(in);
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
        }
    }

    public static Object getObject(Map map, String key) {
        return map == null ? null : map.get(key);
    }

    public static Map getMap(Map map, String key) {
        Object value = getObject(map, key);
        return value instanceof Map ? (Map) value : null;
    }

    public static List getList(Map map, String key) {
        Object value = getObject(map, key);
        return value instanceof List ? (List) value : null;
    }

    /**
     * Null when absent; other values give their text.
     */
    public static String getString(Map map, String key) {
        Object value = getObject(map, key);
        return value == null ? null : value.toString();
    }

    /**
     * 0 when absent or not a number.
     */
    public static int getInt(Map map, String key) {
        Object value = getObject(map, key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    /**
     * false when absent; numbers are true when not 0, text when "true" or "yes".
     */
    public static boolean getBoolean(Map map, String key) {
        Object value = getObject(map, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null
                && ("true".equalsIgnoreCase(value.toString()) || "yes".equalsIgnoreCase(value.toString()));
    }

    /**
     * Images are @2x art, so they are marked xhdpi and scale from there. Returns null when the
     * image cannot be read.
     */
    public static Bitmap loadBitmap(Context context, String path, boolean fromAssets) {
        InputStream in = null;
        try {
            in = fromAssets ? context.getAssets().open(path) : new FileInputStream(path);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
            }
            return bitmap;
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    public static Drawable loadDrawable(Context context, String path, boolean fromAssets) {
        Bitmap bitmap = loadBitmap(context, path, fromAssets);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable getDeleteDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.lib_emoticon_delete);
    }

    public static Drawable getNormalDotDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.pagecontrol_points_normal);
    }

    public static Drawable getSelectedDotDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.pagecontrol_points_selected);
    }

    /**
     * Extracts every entry of the zip under destDir. Existing files are kept unless overwrite is
     * set. Entries that would land outside destDir are skipped. Returns false when the zip cannot
     * be read.
     */
    public static boolean unzip(String zipPath, String destDir, boolean overwrite) {
        ZipInputStream zip = null;
        try {
            File dest = new File(destDir).getCanonicalFile();
            dest.mkdirs();
            zip = new ZipInputStream(new FileInputStream(zipPath));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(dest, entry.getName()).getCanonicalFile();
                if (!target.getPath().startsWith(dest.getPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                if (target.exists() && !overwrite) {
                    continue;
                }
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target, false);
                try {
                    int n;
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            close(zip);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
