/*
 * Plays a frame animation described by a config.plist under resourcePath, reading files either
 * from the app's assets or from the file system. setAnimationAsset or setAnimationResource picks
 * the source and shows the background and first frame at once; start then loads the frames, PNG
 * frames asynchronously and other subtypes through FrameDecoder, and steps through them with
 * one-shot RepeatTimer tasks in showNextFrame. stop, clear and recycle cancel pending work and
 * release bitmaps, which are registered with bitmapRecycler under owner keys.
 */
package com.tormerio.emoticon.keyboard.stickeranimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tormerio.emoticon.EmoticonUtils;
import com.tormerio.emoticon.view.FrameDecoder;
import com.eltevia.bitmap.BitmapLoader;
import com.eltevia.bitmap.BitmapRefTracker;
import com.eltevia.bitmap.LoadCallback;
import com.eltevia.util.RepeatTimer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * IMAnimationView is a special view encapsulating a simple image frame
 * animation.
 */
public class IMAnimationView extends RelativeLayout
{
    /**
     * Owner keys used with it: frontView for the background, backView for the shown frame, lock
     * for the loaded frames.
     */
    BitmapRefTracker bitmapRecycler = new BitmapRefTracker();
    /**
     * Chooses between AssetManager and FileInputStream in openStream and between the loader's
     * asset and file methods.
     */
    private boolean fromAssets = false;
    private String resourcePath = null;
    private Bitmap backgroundBitmap = null;
    private Bitmap currentBitmap = null;
    /**
     * Shown once the last loop ends, if the PNG config names one.
     */
    Bitmap stopBitmap = null;
    private ImageView backView = null;
    /**
     * Holds the background image; animation frames go to backView.
     */
    private ImageView frontView = null;
    private BitmapLoader frameLoader = new BitmapLoader();
    private BitmapLoader stopFrameLoader = new BitmapLoader();
    /**
     * Owner key for all loaded frames, letting releaseFrames release them in one call.
     */
    Object lock = new Object();
    /**
     * Parallel lists: frameDurations holds the delay for the frame at the same index.
     */
    ArrayList frames = null;
    ArrayList frameDurations = null;
    /**
     * 0 means loop forever; a positive value is the number of full passes before the animation
     * ends.
     */
    int repeatCount = 0;
    /**
     * The single scheduled next-frame task; null when nothing is scheduled.
     */
    RepeatTimer pendingLoad = null;
    /**
     * Set to -1 by start so the first showNextFrame lands on frame 0 and loop 0.
     */
    int frameIndex;
    int loopIndex;
    boolean playing = false;
    private Context context;

    public IMAnimationView(Context context) {
        super(context);
        init(context);
    }

    public IMAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IMAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Decodes synchronously and returns null for a null path or a file that cannot be opened; with
     * compose, the path is taken relative to resourcePath.
     */
    private Bitmap decodeBitmap(String localPath, boolean compose) {
        Bitmap bitmap = null;
        if (localPath != null) {
            String fullPath = localPath;
            if (compose) {
                fullPath = resourcePath + "/" + localPath;
            }
            InputStream inputStream = openStream(fullPath);
            if (inputStream != null) {
                bitmap = BitmapFactory.decodeStream(inputStream, null, BitmapLoader.defaultOptions);
                // Marks the bitmap as extra-high density so Android scales it for the screen as an
                // xhdpi image.
                bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                closeQuietly(inputStream);
            }
        }
        return bitmap;
    }

    /**
     * Returns null instead of throwing when the asset or file is missing.
     */
    private InputStream openStream(String fullPath) {
        InputStream inputStream = null;
        if (fromAssets) {
            try {
                inputStream = getContext().getAssets().open(fullPath);
            } catch (IOException ioException) {
            }
        } else {
            try {
                inputStream = new FileInputStream(fullPath);
            } catch (FileNotFoundException fileNotFoundException) {
            }
        }
        return inputStream;
    }

    /**
     * Adding order matters: backView, added second, draws above frontView, so frames cover the
     * background.
     */
    private void init(Context context) {
        this.context = context;

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                                                     LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        frontView = new ImageView(getContext());
        frontView.setLayoutParams(layoutParams);
        addView(frontView);

        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                                        LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        backView = new ImageView(getContext());
        backView.setLayoutParams(layoutParams);
        addView(backView);
    }

    /**
     * When the path is null or the loader reports that no task started, onFailure runs at once, so
     * a load that cannot start still counts down loadFrames' pending counter.
     */
    private void readBitmapAsync(BitmapLoader loader, String localPath, boolean compose,
                                 LoadCallback callback) {
        if (localPath != null) {
            String fullPath = localPath;
            if (compose) {
                fullPath = resourcePath + "/" + localPath;
            }
            boolean hasTask = (fromAssets)
                                  ? loader.loadAssetAsync(fullPath, callback)
                                  : loader.loadAsync(fullPath, callback);
            if (hasTask) {
                return;
            }
        }
        if (callback != null) {
            callback.onFailure(new Exception("readBitmap parameter error."));
        }
    }

    private void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Reads config.plist. With the PNG subtype, each listed image is loaded asynchronously.
     * Otherwise only the first entry is decoded, synchronously. completionBlock runs from the PNG
     * load callbacks, or after the first entry is decoded otherwise, so an empty list never
     * triggers it.
     */
    private void loadFrames(final Runnable completionBlock) {
        // config.plist is read again on every start.
        final Map config;
        if (fromAssets) {
            config = EmoticonUtils.loadAssetPlist(this.context, resourcePath + "/config.plist");
        } else {
            config = EmoticonUtils.loadPlist(new File(resourcePath, "config.plist").getPath());
        }
        final String subType = EmoticonUtils.getString(config, "SubType");
        // Fresh lists each call; stopBitmap is refilled only by the PNG branch below.
        stopBitmap = null;
        frames = new ArrayList();
        frameDurations = new ArrayList();
        final boolean isPNG = subType.equals("PNG");
        List contents = EmoticonUtils.getList(config, "AnimationContents");
        if (contents != null) {

            final PendingCounter pending = new PendingCounter(this);
            // Set to the full entry count before any load starts, so completion cannot fire until
            // every entry has reported back.
            pending.remaining = contents.size();
            for (final Map map : (List<Map>) contents) {
                String pathName = EmoticonUtils.getString(map, "Image");
                final String fullPath = resourcePath + "/" + pathName;
                if (isPNG) {
                    // each frame is loaded asynchronously; the last one to finish runs the completion block
                    readBitmapAsync(frameLoader, fullPath, false, new LoadCallback() {

                        // Frames are appended as loads succeed, so their order follows completion
                        // order; each frame and its Duration are added together, keeping the two
                        // lists aligned.
                        public void onSuccess(Bitmap bitmap) {
                            bitmapRecycler.addRef(lock, bitmap);
                            frames.add(bitmap);
                            frameDurations.add(Integer.valueOf(EmoticonUtils.getInt(map, "Duration")));
                            --(pending.remaining);
                            if (pending.remaining == 0) {
                                if (completionBlock != null) {
                                    completionBlock.run();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // A failed frame adds nothing but still counts down, so completion
                            // runs once the last entry reports, with fewer frames.
                            --(pending.remaining);
                            if (pending.remaining == 0) {
                                if (completionBlock != null) {
                                    completionBlock.run();
                                }
                            }
                        }
                    });
                } else {
                    // all frames are decoded synchronously from the first file
                    FrameDecoder decoder = new FrameDecoder();
                    try {
                        InputStream inputStream = openStream(fullPath);
                        if (decoder.read(inputStream) == FrameDecoder.STATUS_OK) {
                            for (int index = 0; index < decoder.getFrameCount(); index++) {
                                Bitmap bitmap = decoder.getFrame(index);
                                frames.add(bitmap);
                                frameDurations.add(Integer.valueOf(decoder.getDelay(index)));
                            }
                            // The decoder's loop count replaces repeatCount; 0 makes the animation
                            // loop forever.
                            repeatCount = decoder.getLoopCount();
                        }
                        closeQuietly(inputStream);
                    } catch (Exception e) {
                        // On any exception both lists are emptied, so start's check refuses to
                        // play a partial animation.
                        frames.clear();
                        frameDurations.clear();
                    }
                    // Runs even after a failed decode; the check inside start's completion block
                    // then finds no frames and does nothing.
                    if (completionBlock != null) {
                        completionBlock.run();
                    }
                    break;
                }
            }
        }

        if (isPNG) {
            // For PNG, repeatCount and the stop frame come from the PNG dictionary after the frame
            // loads were started.
            Map pngConfig = EmoticonUtils.getMap(config, "PNG");
            if (pngConfig != null) {
                repeatCount = EmoticonUtils.getInt(pngConfig, "RepeatCount");

                Map result = EmoticonUtils.getMap(pngConfig, "Result");
                if (result != null) {
                    int stopIndex = EmoticonUtils.getInt(result, "StopAtIndex");
                    ArrayList opts = (ArrayList) EmoticonUtils.getList(config, "Options");
                    // Example: StopAtIndex 2 picks the third name in the top-level Options list,
                    // which is then loaded relative to resourcePath.
                    String stopFrameName = (String) opts.get(stopIndex);

                    // stop frame
                    readBitmapAsync(stopFrameLoader, stopFrameName, true, new LoadCallback() {

                        public void onSuccess(Bitmap bitmap) {
                            // Unlike the frames, it is not registered under lock, so releaseFrames
                            // leaves it alone when the animation ends on it.
                            bitmapRecycler.addRef(bitmap);
                            stopBitmap = bitmap;
                        }

                        @Override
                        public void onFailure(Throwable error) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Synchronously shows the background image in frontView and the first animation frame in
     * backView, so the view has content before start; it reads config.plist on its own, apart from
     * loadFrames.
     */
    private void loadFirstFrame() {
        final Map config;
        if (fromAssets) {
            config = EmoticonUtils.loadAssetPlist(this.context, resourcePath + "/config.plist");
        } else {
            config = EmoticonUtils.loadPlist(new File(resourcePath, "config.plist").getPath());
        }
        String backgroundImage = EmoticonUtils.getString(config, "BackgroundImage");
        // BackgroundImage is relative, so compose prefixes resourcePath; a missing name leaves the
        // bitmap null.
        backgroundBitmap = decodeBitmap(backgroundImage, true);
        bitmapRecycler.addRef(frontView, backgroundBitmap);
        frontView.setImageBitmap(backgroundBitmap);

        String subType = EmoticonUtils.getString(config, "SubType");
        final boolean isPNG = subType.equals("PNG");
        List contents = EmoticonUtils.getList(config, "AnimationContents");
        if (contents != null && contents.size() > 0) {
            String firstFrameName = EmoticonUtils.getString((Map) contents.get(0), "Image");
            String firstFrameFullPath = resourcePath + "/" + firstFrameName;
            if (isPNG) {
                // The path already includes resourcePath, so compose is false.
                Bitmap bitmap = decodeBitmap(firstFrameFullPath, false);
                setCurrentBitmap(bitmap);
            } else {
                FrameDecoder decoder = new FrameDecoder();
                try {
                    InputStream inputStream = openStream(firstFrameFullPath);
                    if (decoder.read(inputStream) == FrameDecoder.STATUS_OK) {
                        if (decoder.getFrameCount() > 0) {
                            Bitmap firstBitmap = decoder.getFrame(0);
                            setCurrentBitmap(firstBitmap);
                        }
                    }
                    closeQuietly(inputStream);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Empties both lists, cancels queued frame loads and swaps in a fresh loader, then releases
     * every bitmap registered under lock.
     */
    private void releaseFrames() {
        if (frames != null) {
            frames.clear();
            frameDurations.clear();
        }
        // cancel all pending frame loads
        frameLoader.cancelAll();
        frameLoader = new BitmapLoader();
        bitmapRecycler.releaseOwner(lock);
    }

    /**
     * Advances and wraps the frame index, counts finished passes, shows the frame and schedules
     * the next call after that frame's duration. Example with 3 frames and repeatCount 2: frames
     * 0,1,2,0,1,2,0 are shown, then loopIndex reaches 2 and the animation ends on frame 0 or on
     * the stop frame.
     */
    final void showNextFrame() {
        frameIndex = (frameIndex + 1) % frames.size();
        // Passes are counted only when a limit is set; with repeatCount 0 the check below always
        // continues.
        if (frameIndex == 0 && repeatCount > 0) {
            ++loopIndex;
        }
        Bitmap current = (Bitmap) frames.get(frameIndex);
        setCurrentBitmap(current);
        if (repeatCount == 0 || loopIndex < repeatCount) {
            // Cancels any earlier timer so only one next-frame task is pending.
            if (pendingLoad != null) {
                pendingLoad.stop();
                pendingLoad = null;
            }
            // Clearing playing ends the chain: the current frame stays but no next call is
            // scheduled.
            if (playing) {
                pendingLoad = RepeatTimer.scheduleOnceAfter(new Runnable() {

                    public void run() {
                        showNextFrame();
                    }
                }, ((Integer) frameDurations.get(frameIndex)).intValue());
            }
        } else {
            // Without a stop frame the last shown frame stays and the frames are kept.
            if (stopBitmap != null) {
                setCurrentBitmap(stopBitmap);
                releaseFrames();
            }
        }
    }

    private void setCurrentBitmap(Bitmap bitmap) {
        // Drops the reference held for backView on the previous frame before taking one for the
        // new bitmap.
        bitmapRecycler.releaseOwner(backView);
        bitmapRecycler.addRef(backView, bitmap);
        currentBitmap = bitmap;
        backView.setImageBitmap(currentBitmap);
    }

    /**
     * Ignored while playing; playback begins only when loadFrames' completion block runs.
     */
    public void start() {
        if (!playing) {
            loadFrames(new Runnable() {

                public void run() {
                    // Needs at least one frame, a duration for every frame so showNextFrame's
                    // lookups stay in range, a non-negative repeatCount and no pending timer.
                    if (frames != null && !frames.isEmpty() && frameDurations != null && !frameDurations.isEmpty()
                            && frames.size() <= frameDurations.size() && repeatCount >= 0
                            && pendingLoad == null) {
                        frameIndex = -1;
                        loopIndex = -1;
                        playing = true;
                        showNextFrame();
                    }
                }
            });
        }
    }

    /**
     * Frames are released first; the timer is cancelled and the counters and playing flag reset
     * when a next-frame task is pending.
     */
    public void stop() {
        if (playing) {
            releaseFrames();
            if (pendingLoad != null) {
                pendingLoad.stop();
                pendingLoad = null;
                frameIndex = -1;
                loopIndex = -1;
                playing = false;
            }
        }
    }

    /**
     * Empties both images, replaces both loaders, releases all tracked bitmaps and cancels the
     * timer; resourcePath and fromAssets are kept.
     */
    public void clear() {
        currentBitmap = null;
        stopBitmap = null;
        releaseFrames();
        stopFrameLoader.cancelAll();
        stopFrameLoader = new BitmapLoader();
        frontView.setImageBitmap(null);
        backView.setImageBitmap(null);
        bitmapRecycler.releaseAll();
        if (pendingLoad != null) {
            pendingLoad.stop();
            pendingLoad = null;
        }
        playing = false;
    }

    public void recycle() {
        clear();
    }

    /**
     * Reads from the app's assets; the background and first frame are shown at once.
     */
    public void setAnimationAsset(String animationPath) {
        resourcePath = animationPath;
        fromAssets = true;
        loadFirstFrame();
    }

    public void setAnimationResource(String animationPath) {
        resourcePath = animationPath;
        fromAssets = false;
        loadFirstFrame();
    }

    /**
     * Counts the frames that are still loading.
     */
    static class PendingCounter {
        /**
         * A mutable holder, because the anonymous load callbacks cannot change a captured local
         * int.
         */
        int remaining;
        final IMAnimationView owner;

        PendingCounter(IMAnimationView iMAnimationView) {
            owner = iMAnimationView;
        }
    }
}
