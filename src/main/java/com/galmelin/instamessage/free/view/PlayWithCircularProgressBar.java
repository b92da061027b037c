/*
 * A compound view that stacks a circular progress bar, an overlaid button image and a spinner, all
 * taken from an inflated layout. The constructors share init, which finds the child views, resets
 * to SHOW_NONE and then applies any XML attributes; these can set colours, bar width, sweep angle
 * and a starting state. setState decides which overlay is visible, while the other setters pass
 * styling through to the circular bar.
 */
package com.galmelin.instamessage.free.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galmelin.instafriends.R;
import com.eltevia.view.CircularProgressBar;

public class PlayWithCircularProgressBar extends RelativeLayout {
    private RelativeLayout contentView = null;
    private CircularProgressBar progressBar = null;
    private ImageView button = null;
    private ProgressBar loadingBar = null;
    private ImageView backgroundImage = null;

    public ControlState getState() {
        return state;
    }

    /**
     * Starts at SHOW_NONE, and getState reports the last value passed to setState.
     */
    private ControlState state = ControlState.SHOW_NONE;




    public PlayWithCircularProgressBar(Context context) {
        super(context);
        init(context,null,0);
    }

    public PlayWithCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs,0);

    }

    public PlayWithCircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs,defStyleAttr);


    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // With this view as root, inflate attaches the layout's children here and returns this
        // view itself, which is why the cast to RelativeLayout holds.
        contentView = (RelativeLayout) inflate(context, R.layout.play_with_circular_progress_bar, this);
        progressBar = (CircularProgressBar)contentView.findViewById(R.id.circular_progress_bar);
        button = (ImageView)contentView.findViewById(R.id.iv_button);
        loadingBar = (ProgressBar)contentView.findViewById(R.id.pb_bar);
        backgroundImage = (ImageView)contentView.findViewById(R.id.iv_bg);
        // The reset comes before the attributes are read, so the children have a defined
        // visibility even without a state attribute; a state attribute read below replaces it.
        setState(ControlState.SHOW_NONE);

        TypedArray attributes = null;
        // A failure here is swallowed, which leaves attributes null and every default in place.
        try {
            Resources.Theme theme = context.getTheme();
            attributes  = theme.obtainStyledAttributes(attrs, R.styleable.PlayWithCircularProgressBar, defStyleAttr, 0);
        } catch (Exception e) {
        }

        if (attributes != null) {
            int count = attributes.getIndexCount();
            for (int i=0; i< count; ++i) {
                // Keys are compared as raw indices into R.styleable.PlayWithCircularProgressBar, so
                // they must match that array's entry order.
                int key = attributes.getIndex(i);

                // getIndex yields only attributes actually present in the XML or style, so unset
                // ones are skipped rather than reset.
                if (key == 2) {
                    setBarBackColor(attributes.getInt(key, Color.parseColor("#d8d7d7")));
                } else if (key == 3) {
                    setBarForeColor(attributes.getInt(key, Color.RED));
                } else if (key == 1) {
                    setBarWidth(attributes.getInt(key, 2));
                } else if (key == 5) {
                    setState(ControlState.fromValue(attributes.getInt(key, 0)));
                } else if (key == 0) {
                    setSweepAngle(attributes.getFloat(key, 0));
                } else if (key == 4) {
                    setViewBackColor(attributes.getInt(key, 0));
                }
            }

        }

        // Returns the TypedArray to the framework; a null array left by a failed lookup ends in
        // the empty catch.
        try {
            attributes.recycle();
        } catch (Exception e) {}
    }


    /**
     * Passes the colour on without invalidating this layout, as setBarWidth and setSweepAngle also
     * do; setBarForeColor and setViewBackColor do invalidate.
     */
    public void setBarBackColor(int barBackColor) {
        progressBar.setBarBackColor(barBackColor);
    }

    public void setBarForeColor(int barForeColor) {
        progressBar.setBarForeColor(barForeColor);
        invalidate();
    }

    public void setBarWidth(int barWidth) {
        progressBar.setBarWidth(barWidth);
    }

    /**
     * Each call first restores the baseline, with the circular bar visible and both the button and
     * the spinner gone, then shows at most one overlay, so states never stack. SHOW_NONE leaves
     * only the circular bar. The three button states differ only in which drawable becomes the
     * button's background.
     */
    public void setState(ControlState state) {
        this.state = state;
        progressBar.setVisibility(View.VISIBLE);
        button.setVisibility(GONE);
        loadingBar.setVisibility(GONE);
        switch (state) {
            case SHOW_NONE:
                break;
            case SHOW_PROGRESSBAR:
                loadingBar.setVisibility(View.VISIBLE);
                break;
            case SHOW_PLAY:
                button.setBackgroundResource(R.drawable.ownprofile_recordsignature_recording_play_icon);
                button.setVisibility(View.VISIBLE);
                break;
            case SHOW_STOP:
                button.setBackgroundResource(R.drawable.ownprofile_recordsignature_recording_stop_icon);
                button.setVisibility(View.VISIBLE);
                break;
            case SHOW_REFRESH:
                button.setBackgroundResource(R.drawable.messenger_profile_audiosig_download_refresh);
                button.setVisibility(View.VISIBLE);
                break;

            default:
                break;

        }
    }

    public void setSweepAngle(float sweepAngle) {
        progressBar.setSweepAngle(sweepAngle);
    }

    public void setViewBackColor(int viewBackColor) {
        progressBar.setViewBackColor(viewBackColor);
        invalidate();
    }
}
