/*
 * Tells automatic page changes apart from manual ones for the intro pager, and re-applies the
 * current cell's tag when a drag starts (state 1 is ViewPager's dragging state).
 */
package com.galmelin.instamessage.free.credits;

import android.support.v4.view.ViewPager;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.eltevia.view.ViewWrapper;

class PACreditsPageChangeListener implements ViewPager.OnPageChangeListener {

    final PACreditsIntroViewPager pager;

    PACreditsPageChangeListener(PACreditsIntroViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int state) {
        // A selection made after the task set autoAdvancing just consumes the flag; any other
        // selection counts as a manual swipe, so it is reported and auto scroll is disabled.
        if (this.pager.autoAdvancing) {
            this.pager.autoAdvancing = false;
        } else {
            FlurryReporter.endEvent("PA_Introduction_Swipe_Manual");
            this.pager.disableAutoScroll();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        ViewWrapper cell = this.pager.getCurrentCell();
        if (cell != null && state == 1) {
            cell.setTag(cell.getTag());
        }
    }
}
