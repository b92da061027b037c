/*
 * Intro pager for the credits screen that advances its slides on a repeating timer. setup builds
 * the page control from PAIntroSlide icons and registers the page listener and three event bus
 * observers, which pause auto scroll on background or screen off and restart it on foreground or
 * screen on. A manual swipe or reaching the last slide disables it, after which startAutoScroll
 * does nothing. release stops the timer and unregisters every observer owned by this pager.
 */
package com.galmelin.instamessage.free.credits;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.view.IMPageControlViewPager;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.util.RepeatTimer;
import com.eltevia.view.ViewWrapper;

import java.util.ArrayList;

public class PACreditsIntroViewPager extends IMPageControlViewPager {

    private RepeatTimer autoScrollTimer;
    /**
     * Set by the scroll task just before it changes page and cleared by the page listener, which
     * uses it to tell automatic moves from swipes.
     */
    public boolean autoAdvancing = false;
    private boolean autoScrollEnabled = true;

    public PACreditsIntroViewPager(Context context) {
        super(context);
    }

    public PACreditsIntroViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Resource id 0 gets the info cell layout; any other id gets the standard slide layout.
     */
    @Override
    protected ViewWrapper createCell(int resourceId) {
        ViewWrapper cell = null;
        if (resourceId == 0) {
            cell = new PACreditsIntroCell(panel, R.layout.pa_credits_intro_infocell);
        } else {
            cell = new PACreditsIntroCell(panel, R.layout.pa_credits_intro_cell);
        }
        return cell;
    }

    public void startAutoScroll() {
        if (!autoScrollEnabled) {
            return;
        }
        autoAdvancing = false;
        if (autoScrollTimer != null) {
            autoScrollTimer.stop();
        }
        // Stops any previous timer before scheduling a new one, so repeated starts, e.g. screen on
        // followed by foreground, do not stack timers.
        autoScrollTimer = RepeatTimer.scheduleRepeating(3000, new PACreditsAutoScrollTask(this), 2500);
    }

    public void setup(Panel panel, final ArrayList items, int selectedPageIndex, Class cellClass) {
        // items must be a non-empty list of PAIntroSlide objects; the first slide's icons seed the
        // page control before each page is given its own pair.
        super.init(panel, items, selectedPageIndex, cellClass, ((PAIntroSlide) items.get(0)).iconRes,
                ((PAIntroSlide) items.get(0)).selectedIconRes);

        for (int i = 0; i < items.size(); ++i) {
            this.setPageImages(i, ((PAIntroSlide) items.get(i)).iconRes, ((PAIntroSlide) items.get(i)).selectedIconRes);
        }
        this.layoutPageControl(0, PanelActivity.dpToPx(15));
        this.setPageControlClickable(true);

        ViewPager.OnPageChangeListener onPageChangeListener = new PACreditsPageChangeListener(this);
        this.setOnPageChangeListener(onPageChangeListener);

        MainApplication.eventBus.register(this, "HSIM_APP_ENTER_BACKGROUND", new PACreditsBackgroundObserver(this));
        MainApplication.eventBus.register(this, "HSIM_APP_ENTER_FOREGROUND", new PACreditsForegroundObserver(this));
        MainApplication.eventBus.register(this, "SYSTEM_SCREEN_STATE_CHANGED", new PACreditsScreenObserver(this));
    }

    public void pauseAutoScroll() {
        if (autoScrollTimer != null) {
            autoScrollTimer.stop();
        }
    }

    public void disableAutoScroll() {
        autoScrollEnabled = false;
        if (autoScrollTimer != null) {
            autoScrollTimer.stop();
        }
    }

    @Override
    public void release() {
        if (autoScrollTimer != null) {
            autoScrollTimer.stop();
            autoScrollTimer = null;
        }
        MainApplication.eventBus.unregisterOwner(this);
        super.release();
    }
}
