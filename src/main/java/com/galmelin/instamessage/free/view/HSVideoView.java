package com.galmelin.instamessage.free.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

/**
 * VideoView used by the photo viewer. It remembers the view that last started playback, so
 * in-app alerts can stay silent while a video plays (isAnyPlaying).
 */
public class HSVideoView extends VideoView {

    private static WeakReference<HSVideoView> lastStarted = new WeakReference<HSVideoView>(null);

    public HSVideoView(Context context) {
        super(context);
    }

    public HSVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HSVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void start() {
        super.start();
        lastStarted = new WeakReference<HSVideoView>(this);
    }

    /**
     * True while the view that last started playback is still playing.
     */
    public static boolean isAnyPlaying() {
        HSVideoView view = lastStarted.get();
        return view != null && view.isPlaying();
    }
}
