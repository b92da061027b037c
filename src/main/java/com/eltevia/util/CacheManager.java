/*
 * Manages the app's on-disk cache and files locations. It picks a cache directory once and
 * memoizes it, maps URLs to MD5-named files under it, and expires old entries by modification
 * time. Expiry splits the cache by file name: names starting with "video." are pruned by
 * clearExpiredVideos and all other files by clearExpiredCache, both through deleteMatching.
 * getVideoPath touches its file on each lookup, so a video's age counts from its last use. It also
 * unpacks zip archives from streams, files or assets into a directory, and re-encodes raw image
 * resources as JPEG.
 */
package com.eltevia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.eltevia.events.MainApplication;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CacheManager {
    /**
     * Memoized result of getCacheDir, always ending in a separator; null until first resolved or
     * after resetCacheDir.
     */
    private static String cacheDirPath;
    /**
     * Memoized result of getFilesDirPath; it is re-resolved whenever the directory it names no
     * longer exists.
     */
    private static String filesDirPath = null;

    /**
     * 获取文件大小
     */
    public static float calculateSize(File file) {
        // Sums lengths in bytes recursively. Only children are counted, so a plain file passed in
        // directly, or a directory whose listing comes back null, yields 0.
        float size = 0;
        File[] files = file.listFiles();
        if (files == null) {
            return size;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                size += calculateSize(f);
            } else {
                size += (float) f.length();
            }
        }
        return size;
    }

    public static float getSizeInMb(String path) {
        // Converts bytes to mebibytes, so 3,145,728 bytes gives 3.0. A null or empty path gives 0
        // without touching the disk.
        return TextUtils.isEmpty(path) ? 0 : calculateSize(new File(path)) / 1024f / 1024f;
    }

    public static void resetCacheDir() {
        // Dropping the memo forces a fresh choice between external and internal storage, which
        // re-checks mount state and free space.
        cacheDirPath = null;
        getCacheDir();
    }

    public static void clearExpiredVideos(final long cacheTimeMillis) {
        deleteMatching(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // The cutoff is recomputed for each file, so with cacheTimeMillis of 86,400,000
                // any file untouched for more than a day matches. Only top-level files are listed
                // and directories are never deleted. The "video." prefix keeps this filter
                // disjoint from clearExpiredCache.
                long expireTime = System.currentTimeMillis() - cacheTimeMillis;
                return !file.isDirectory() && file.lastModified() < expireTime && file.getName().startsWith("video.");
            }
        });
    }

    /**
     * Scans both the external and the internal cache directory, since getCacheDir may have placed
     * files in either. Errors are swallowed so that a failure in one directory does not stop the
     * other.
     */
    private static void deleteMatching(FileFilter fileFilter) {
        // Both roots are resolved here rather than through getCacheDir, so a root that getCacheDir
        // did not pick is still pruned.
        String dirPath = getExternalCacheDirPath();
        if (!TextUtils.isEmpty(dirPath)) {
            try {
                File[] files = (new File(dirPath)).listFiles(fileFilter);
                for (File f : files) {
                    f.delete();
                }
            } catch (Exception e) {
            }
        }

        dirPath = getInternalCacheDirPath();
        if (!TextUtils.isEmpty(dirPath)) {
            try {
                File[] files = (new File(dirPath)).listFiles(fileFilter);
                for (File f : files) {
                    f.delete();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void unzipStream(InputStream inputStream, String destinationDirPath) throws IOException {
        new File(destinationDirPath).mkdirs();
        // The trailing separator in the prefix stops a sibling directory such as out2 from passing
        // the check meant for out.
        String canonicalDestination = new File(destinationDirPath).getCanonicalPath() + File.separator;

        int bufferSize = 1024;
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        try {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    // Directory entry names end in a slash, which is stripped before the path is
                    // built.
                    name = name.substring(0, name.length() - 1);
                    File dir = new File(destinationDirPath + File.separator + name);
                    // 跳过解压目标目录之外的条目
                    if (dir.getCanonicalPath().startsWith(canonicalDestination)) {
                        dir.mkdirs();
                    }
                } else {
                    File file = new File(destinationDirPath + File.separator + name);
                    // 跳过解压目标目录之外的条目
                    if (!file.getCanonicalPath().startsWith(canonicalDestination)) {
                        continue;
                    }
                    // Parents are created here because a file entry may arrive before, or without,
                    // an entry for its directory.
                    file.getParentFile().mkdirs();
                    file.createNewFile();

                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[bufferSize];
                        int length;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so this loop copies exactly one entry.
                        while ((length = zipInputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, length);
                            fos.flush();
                        }
                    } finally {
                        fos.close();
                    }
                }
            }
        } finally {
            // Closing the ZipInputStream also closes the stream passed in, so unzipFile and
            // unzipFromAssets do not close theirs.
            zipInputStream.close();
        }
    }

    public static void unzipFile(String zipFilePath, String destinationDirPath) throws IOException {
        unzipStream(new FileInputStream(zipFilePath), destinationDirPath);
    }

    public static boolean saveRawImage(int rawID, String destinationPath) {
        // The resource is opened through the application singleton, so MainApplication must
        // already be initialized.
        InputStream inputStream = MainApplication.getInstance().getResources().openRawResource(rawID);
        if (inputStream != null) {
            // If decoding fails the bitmap is null; the compress call then throws, the exception
            // is caught below, and false is returned.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            FileOutputStream fileOutputStream = null;
            boolean result = false;
            try {
                fileOutputStream = new FileOutputStream(destinationPath);
                // Re-encodes as JPEG at quality 70 whatever the resource's format; result is set
                // only once compress returns without throwing.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        } else {
            return false;
        }
    }

    public static String getCacheDir() {
        if (cacheDirPath == null) {
            File cacheDir;
            // External cache is preferred. Internal cache is used when storage is unmounted, when
            // the external dir is unavailable, or when external free space is under 10 MB.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cacheDir = MainApplication.getInstance().getExternalCacheDir();
            } else {
                cacheDir = null;
            }
            if (cacheDir == null) {
                cacheDir = MainApplication.getInstance().getCacheDir();
                if (cacheDir == null) {
                    // Returning null here leaves nothing memoized, so the next call tries again.
                    return null;
                }
            } else if (getAvailableSpaceMb() < 10) {
                cacheDir = MainApplication.getInstance().getCacheDir();
                if (cacheDir == null) {
                    return null;
                }
            }

            // The path is stored with a trailing separator, so getCachedFilePath can append a bare
            // name.
            cacheDirPath = cacheDir.getPath() + File.separator;
        }
        (new File(cacheDirPath)).mkdirs();
        return cacheDirPath;
    }

    public static String getVideoPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        } else {
            String filePath = getCacheDir() + File.separator + "video." + CommonUtils.md5(url);
            File file = new File(filePath);
            // Touching the modification time on each lookup makes clearExpiredVideos measure age
            // from the last request for this URL rather than from the download.
            file.setLastModified(System.currentTimeMillis());
            return file.toString();
        }
    }

    public static void clearExpiredCache(final long cacheTimeMillis) {
        deleteMatching(new FileFilter() {
            @Override
            public boolean accept(File file) {
                long expireTime = System.currentTimeMillis() - cacheTimeMillis;
                // Uses the same age test as clearExpiredVideos but only for names not starting
                // with "video.", so the two calls together cover every top-level cache file.
                return !file.isDirectory() && file.lastModified() < expireTime && !file.getName().startsWith("video.");
            }
        });
    }

    public static void unzipFromAssets(String zipPath, String destinationDirPath) throws IOException {
        unzipStream(MainApplication.getInstance().getAssets().open(zipPath), destinationDirPath);
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableSpaceMb() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Converts free bytes on the external storage root to whole megabytes, so 25,600 free
            // blocks of 4,096 bytes give 100. This measures the storage root, not the app's cache
            // directory.
            return availableBlocks * blockSize / 1024 / 1024;
        } else {
            // -1 when unmounted, which the below-10 check in getCacheDir treats as too little
            // space.
            return -1;
        }
    }

    public static String getCachedFilePath(String imageUrl) {
        // The same URL always maps to the same 32-character hex name directly under the cache dir,
        // with no extension.
        return TextUtils.isEmpty(imageUrl) ? null : getCacheDir() + CommonUtils.md5(imageUrl);
    }

    /**
     * Unlike getCacheDir, this path is neither memoized nor gated on free space.
     */
    public static String getExternalCacheDirPath() {
        File cacheDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = MainApplication.getInstance().getExternalCacheDir();
        } else {
            cacheDir = null;
        }
        return cacheDir != null ? cacheDir.getPath() + File.separator : null;
    }

    public static String getInternalCacheDirPath() {
        File cacheDir = MainApplication.getInstance().getCacheDir();
        if (cacheDir == null) {
            return null;
        } else {
            return cacheDir.getPath() + File.separator;
        }
    }

    public static String getFilesDirPath() {
        // The existence check means a directory removed since the last call is looked up and
        // created again.
        if (filesDirPath == null || !new File(filesDirPath).exists()) {
            File dir;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                dir = MainApplication.getInstance().getExternalFilesDir(null);
            } else {
                dir = null;
            }
            // Falls back to the internal files dir as getCacheDir does, but without any free-space
            // check.
            if (dir == null) {
                dir = MainApplication.getInstance().getFilesDir();
                if (dir == null) {
                    return null;
                }
            }
            if (!dir.exists())
                dir.mkdir();
            filesDirPath = dir.getPath() + File.separator;
        }
        return filesDirPath;
    }
}
