/*
 * Prepares chat images on disk: reads a picture's bounds without decoding pixels, picks a sample
 * size, decodes downsampled, scales and writes a JPEG into a per-account files directory.
 * Thumbnails cap the longest side at 200 and originals at 1920; when a file already fits it is
 * copied, or for originals moved, instead of re-encoded. savePickedImage does the same from a
 * content Uri, opening the stream twice because the bounds pass consumes the first. Bitmaps are
 * registered with a BitmapRefTracker and released in finally blocks followed by System.gc. Small
 * helpers stop audio auto-play, copy, rotate and size-check files.
 */
package com.galmelin.instamessage.free.chat;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.chat.audio.AudioState;
import com.galmelin.instamessage.free.chat.audio.VoiceMessageManager;
import com.galmelin.instamessage.free.chat.bubble2.AudioMessageItem;
import com.tormerio.util.Logger;
import com.eltevia.bitmap.BitmapRefTracker;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.util.CacheManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * Rounds computeSampleSize's answer so decoding uses a coarse factor: results up to 8 round up
     * to the next power of two (3 gives 4, 5 gives 8) and larger ones round up to a multiple of 8
     * (9 gives 16, 17 gives 24). Callers pass a minimum side as reqWidth and a pixel budget as
     * reqHeight.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth,
                                          int reqHeight) {
        int sampleSize = computeSampleSize(options, reqWidth, reqHeight);

        int roundedSize;
        if(sampleSize <= 8){
            roundedSize = 1;
            while (roundedSize < sampleSize){
                roundedSize <<= 1;
            }
        }
        else{
            roundedSize = (sampleSize +7) /8 *8;
        }
        return roundedSize;
    }

    /**
     * Expects options to already hold outWidth and outHeight from a bounds-only decode, since the
     * sample size is computed from them. Returns null when any step throws.
     */
    private static String compressToFile(BitmapFactory.Options options, String path, String toFileName, int targetWidth, int targetHeight,
                                         boolean isOriginal) {
        FileOutputStream fos = null;
        BitmapRefTracker bitmapTracker = new BitmapRefTracker();
        String outputPathString = null;
        try {
            options.inPurgeable = true;
            int reqSize = isOriginal ? 960 : 400;
            // Example for an original 4000x3000 image with a 1920x1440 target: lower bound
            // ceil(sqrt(12000000 / 2764800)) = 3, upper bound min(4000 / 960, 3000 / 960) floored
            // = 3, so 3 is returned and rounded to 4, decoding at 1000x750.
            int inSampleSize = calculateSampleSize(options, reqSize, targetHeight * targetWidth);
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            options.inTargetDensity = PanelActivity.getDisplayMetrics().densityDpi;
            options.inScaled = true;

            InputStream is = new FileInputStream(path);
            Bitmap b = BitmapFactory.decodeStream(is,null,options);
            is.close();
            bitmapTracker.addRef(b);
            Logger.log("imchatoperation:getResizePath", " inSampleSize="+options.inSampleSize+" newWidth="+targetWidth+" newHeight="+targetHeight+" bitmapsizeWidth="+b.getWidth()+" bitmapsizeHeight="+b.getHeight() );

            String fileDirectory = getImageDirectory();
            Bitmap previewBitmap = null;
            // A preview is stretched to exactly targetWidth x targetHeight; an original is written
            // as decoded, so its size comes from inSampleSize alone.
            if (!isOriginal) {
                previewBitmap = Bitmap.createScaledBitmap(b, targetWidth, targetHeight, true);
                bitmapTracker.addRef(previewBitmap);
                bitmapTracker.removeRef(b);
                fos = new FileOutputStream(fileDirectory + File.separator + toFileName);
                previewBitmap.compress(CompressFormat.JPEG, 60, fos);
                bitmapTracker.removeRef(previewBitmap);
            } else {
                fos = new FileOutputStream(fileDirectory + File.separator + toFileName);
                b.compress(CompressFormat.JPEG, 60, fos);
                bitmapTracker.removeRef(b);
            }
            // Assigned only after the JPEG write, so any earlier failure leaves the return value
            // null.
            outputPathString = fileDirectory + File.separator + toFileName;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is flushed and closed here so it is released on both the success and the
            // exception path.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bitmapTracker.releaseAll();
            System.gc();
        }
        return outputPathString;
    }

    /**
     * Returns null when the Uri cannot be opened or its bounds cannot be read; file names combine
     * server time, the account id and a suffix of t for previews or o for full images.
     */
    public static String savePickedImage(Uri picasaUri, boolean isPreview){
        String pathString = null;
        BitmapRefTracker bitmapTracker = new BitmapRefTracker();
        InputStream is = null;
        try {
            try {
                is = MainApplication.getInstance().getContentResolver().openInputStream(picasaUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (is != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is,null, options);
                is.close();
                int outheight = options.outHeight;
                int outwidth = options.outWidth;

                // A bounds decode that fails leaves the sizes at -1, so such input produces no
                // file.
                if (outheight != -1 && outwidth != -1) {
                    Logger.log("imchatoperation:getPicasaImage", " outWidth=" + outwidth + "  outHeight=" + outheight);
                    float scale = 0;
                    long time = AccountManager.getServerTime();
                    String uId = AccountManager.getInstagramId();
                    int reqSize = 400;
                    if (isPreview) {
                        // Fits the longest side to 200; for example 800x600 gives scale 0.25 and a
                        // 200x150 preview, while an image already within 200 keeps scale 0 and its
                        // own size.
                        if (outwidth > 200 || outheight > 200) {
                            if (outwidth >= outheight) {
                                scale = 200f / outwidth;
                            } else {
                                scale = 200f / outheight;
                            }
                        }
                        String previewFileName = time + "_" + uId + "_" + "l" + "_" + "t";
                        if (scale > 0) {
                            outwidth = (int) (outwidth * scale);
                            outheight = (int) (outheight * scale);
                        }

                        // options still holds the source size, so for 800x600 with minimum side
                        // 400 and budget 30000 pixels the lower bound is 4 and the upper bound 1;
                        // the pixel bound wins and the image decodes at 200x150.
                        int inSampleSize = calculateSampleSize(options, reqSize, outheight * outwidth);
                        options.inSampleSize = inSampleSize;
                        options.inJustDecodeBounds = false;
                        options.inPurgeable = true;
                        is = MainApplication.getInstance().getContentResolver().openInputStream(picasaUri);
                        Bitmap b = null;
                        b = BitmapFactory.decodeStream(is, null, options);
                        bitmapTracker.addRef(b);
                        is.close();
                        Bitmap previewBitmap = null;
                        previewBitmap = Bitmap.createScaledBitmap(b, outwidth, outheight, true);
                        bitmapTracker.addRef(previewBitmap);
                        bitmapTracker.removeRef(b);

                        String fileDirectory = getImageDirectory();
                        FileOutputStream fos = new FileOutputStream(fileDirectory
                                + File.separator + previewFileName);
                        previewBitmap.compress(CompressFormat.JPEG, 60, fos);
                        fos.close();
                        bitmapTracker.removeRef(previewBitmap);
                        pathString = fileDirectory
                                + File.separator + previewFileName;
                    } else {
                        reqSize = 960;
                        // Same steps as the preview branch, but the longest side is capped at 1920
                        // and the minimum side for sampling is 960.
                        if (outwidth > 1920 || outheight > 1920) {
                            if (outwidth >= outheight) {
                                scale = 1920f / outwidth;
                            } else {
                                scale = 1920f / outheight;
                            }
                        }
                        String previewFileName = time + "_" + uId + "_" + "l" + "_" + "o";
                        if (scale > 0) {
                            outwidth = (int) (outwidth * scale);
                            outheight = (int) (outheight * scale);
                        }

                        int inSampleSize = calculateSampleSize(options, reqSize, outheight * outwidth);
                        options.inSampleSize = inSampleSize;
                        options.inJustDecodeBounds = false;
                        options.inPurgeable = true;
                        is = MainApplication.getInstance().getContentResolver()
                                .openInputStream(picasaUri);
                        Bitmap b = BitmapFactory.decodeStream(is, null, options);
                        bitmapTracker.addRef(b);
                        is.close();
                        Bitmap previewBitmap = null;
                        previewBitmap = Bitmap.createScaledBitmap(b, outwidth, outheight, true);
                        bitmapTracker.addRef(previewBitmap);
                        bitmapTracker.removeRef(b);

                        String fileDirectory = getImageDirectory();
                        FileOutputStream fos = new FileOutputStream(fileDirectory
                                + File.separator + previewFileName);
                        previewBitmap.compress(CompressFormat.JPEG, 60, fos);
                        fos.close();
                        bitmapTracker.removeRef(previewBitmap);
                        pathString = fileDirectory
                                + File.separator + previewFileName;
                    }
                }
            }
        } catch (Exception e) {
            // The stream may still be open if the failure happened between opening and closing it.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
        } finally {
            bitmapTracker.releaseAll();
            System.gc();
        }

        return pathString;
    }

    /**
     * A both-sides-within-200 image gets scale 0, which makes buildImagePath copy the file
     * unchanged. Because isOriginal is false here, the source is not deleted or moved whatever
     * deleteOriginalPath says.
     */
    public static String getThumbnailImagePath(String path, boolean deleteOriginalPath) {
        String fileName = null;
        if (path != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int outwidth = options.outWidth;
            int outheight = options.outHeight;
            if (outheight != -1 && outwidth != -1) {
                Logger.log("imchatoperation:getThumbnailImagePath", " outWidth=" + outwidth + "  outHeight=" + outheight);
                float scale = -1;
                long time = AccountManager.getServerTime();
                String uId = AccountManager.getInstagramId();
                if (outwidth > 200 || outheight > 200) {
                    if (outwidth >= outheight) {
                        scale = 200f / outwidth;
                    } else {
                        scale = 200f / outheight;
                    }
                } else {
                    scale = 0;
                }
                String toFileName = time + "_" + uId + "_" + "l" + "_" + "t";
                fileName = buildImagePath(path, toFileName, options, false, deleteOriginalPath, scale, outwidth, outheight);
            }
        }
        return fileName;
    }

    /**
     * A positive scale re-encodes through compressToFile at the scaled size; a scale of 0 keeps
     * the bytes as they are.
     */
    private static String buildImagePath(String path, String toFileName, BitmapFactory.Options options,
                                      boolean isOriginal, boolean deleteOriginalPath, float outputScale, int originalWidth, int originalHeight) {
        String outputPathString = null;
        if (outputScale > 0) {
            int targetWidth = (int) (originalWidth * outputScale);
            int targetHeight = (int) (originalHeight * outputScale);
            outputPathString = compressToFile(options, path, toFileName, targetWidth, targetHeight, isOriginal);
            // The source is deleted only after compressToFile has returned a path, so a failed
            // encode leaves it in place.
            if (isOriginal && deleteOriginalPath && outputPathString != null) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        } else {
            File file = new File(path);
            String fileDirectory = getImageDirectory();
            outputPathString = fileDirectory + File.separator + toFileName;
            File to = new File(outputPathString);
            if (isOriginal && deleteOriginalPath) {
                // renameTo can fail, for example across file systems, so copying is the fallback.
                if (!file.renameTo(to)) {
                    copyFile(file, to);
                }
            } else {
                copyFile(file, to);
            }
        }
        return outputPathString;
    }

    /**
     * Stops the player only while it is PLAYING and ends the analytics event then; the
     * auto-playing flag is cleared in every case.
     */
    public static void stopAudioAutoPlay(){
        AudioState state = VoiceMessageManager.getInstance().getState();
        if(state != null){
            if(state == AudioState.PLAYING){
                VoiceMessageManager.getInstance().stopPlaying();
                FlurryReporter.endEvent("Audio_AutoPlay_Stop");
            }
        }
        AudioMessageItem.autoPlaying = false;
    }


    /**
     * Streams in 5 KB chunks until read returns -1; exceptions are printed and not rethrown, and
     * there is no return value.
     */
    public static void copyFile(File from, File to) {
        try {
            FileInputStream fi = new FileInputStream(from);
            BufferedInputStream bis = new BufferedInputStream(fi);

            FileOutputStream fo = new FileOutputStream(to);
            BufferedOutputStream outputStream = new BufferedOutputStream(fo);

            byte[] buffer = new byte[5 * 1024];
            while (true) {
                int readBytes = bis.read(buffer);
                if (readBytes == -1) {
                    break;
                } else {
                    outputStream.write(buffer, 0, readBytes);
                }
            }
            outputStream.flush();
            bis.close();
            outputStream.close();
            fo.close();
            fi.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the file in place with a rotated JPEG at quality 100.
     */
    public static void rotateImageFile(String pathString, int angle) {
        int orientation = angle;
        FileOutputStream fos = null;
        BitmapRefTracker bitmapTracker = new BitmapRefTracker();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;
            BitmapFactory.decodeFile(pathString, options);
            int outwidth = options.outWidth;
            int outheight = options.outHeight;
            Matrix m = new Matrix();
            // Both scale factors bring their side to 960, so the budget is always 960 * 960 =
            // 921600 pixels; with minimum side -1 the lower bound decides, for example 4000x3000
            // gives ceil(sqrt(13.02)) = 4 and decodes at 1000x750.
            if (outwidth > 960 || outheight > 960) {
                float scaleWidth = 960f / outwidth;
                float scaleHeight = 960f / outheight;
                float newWidth = outwidth * scaleWidth;
                float newHeight = outheight * scaleHeight;

                int inSampleSize = calculateSampleSize(options, -1, (int) (newWidth * newHeight));
                options.inSampleSize = inSampleSize;
                Logger.log("imchatoperation:rotateImage", " inSampleSize="+options.inSampleSize);
            }
            m.postRotate(orientation);
            options.inJustDecodeBounds = false;
            Bitmap b = BitmapFactory.decodeFile(pathString, options);
            bitmapTracker.addRef(b);
            // The matrix holds only the rotation, so the rotated bitmap keeps the decoded size
            // with width and height swapped for 90 or 270 degrees.
            Bitmap previewBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            bitmapTracker.addRef(previewBitmap);
            bitmapTracker.removeRef(b);
            fos = new FileOutputStream(pathString);
            previewBitmap.compress(CompressFormat.JPEG, 100, fos);
            bitmapTracker.removeRef(previewBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bitmapTracker.releaseAll();
            System.gc();
        }

    }

    /**
     * Counts as small only when both sides are under 200; any exception yields false.
     */
    public static boolean isSmallImageUri(Uri uri){
        InputStream is = null;
        try {
            is = MainApplication.getInstance().getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is,null, options);
            is.close();
            int outheight = options.outHeight;
            int outwidth = options.outWidth;
            if(outwidth < 200 && outheight < 200){
                return true;
            }
            return false;
        } catch (Exception e) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isSmallImageFile(String pathString) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathString, options);
        int outwidth = options.outWidth;
        int outheight = options.outHeight;
        if(outwidth < 200 && outheight < 200){
            return true;
        }
        return false;
    }

    /**
     * lowerBound is the smallest factor that keeps the pixel count within maxNumOfPixels;
     * upperBound is the largest factor that keeps both sides at least minSideLength. Passing -1
     * disables either limit, with 128 standing in as the upper bound.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        int lowerBound = (maxNumOfPixels == -1) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));

        int upperBound = (minSideLength == -1) ? 128 :
                (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        // When the limits conflict the pixel budget wins, keeping memory bounded even if a side
        // drops below the minimum.
        if (upperBound < lowerBound) {
            // no overlap between the bounds: return the larger one
            return lowerBound;
        }

        // With both limits present the upper bound is returned, giving the coarsest factor that
        // still meets the minimum side.
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    public static String getImageDirectory(){
        // The account id is appended directly after the files directory path with a leading dot,
        // and the directory is created on first use so later writes can open files in it.
        String txt_ImageFileDir = CacheManager.getFilesDirPath() + "." + AccountManager.getInstagramId()
                + File.separator + "files";
        File file = new File(txt_ImageFileDir);
        if(!file.exists()){
            file.mkdirs();
        }
        return txt_ImageFileDir;
    }

    /**
     * Caps the longest side at 1920; for example 3840x2160 gives scale 0.5 and 1920x1080. Images
     * already within 1920 get scale 0 and are moved or copied, and with deleteOriginalPath the
     * source is removed after a successful re-encode or by the move.
     */
    public static String getOriginalImagePath(String path, boolean deleteOriginalPath) {
        String fileName = null;
        if(path != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int outwidth = options.outWidth;
            int outheight = options.outHeight;
            if (outheight != -1 && outwidth != -1) {
                Logger.log("imchatoperation:getOriginalImagePath", " outWidth=" + outwidth + "  outHeight=" + outheight);
                float scale = -1f;
                long time = AccountManager.getServerTime();
                String uId = AccountManager.getInstagramId();
                if (outwidth > 1920 || outheight > 1920) {
                    if (outwidth >= outheight) {
                        scale = 1920f / outwidth;
                    } else {
                        scale = 1920f / outheight;
                    }
                } else {
                    scale = 0;
                }
                String toFileName = time + "_" + uId + "_" + "l" + "_" + "o";
                fileName = buildImagePath(path, toFileName, options, true, deleteOriginalPath, scale, outwidth, outheight);
            }
        }
        return fileName;
    }
}
