/*
 * Page-change listener for the sticker alert pager that reports a slide event through
 * FlurryReporter each time a page becomes selected.
 */
package com.galmelin.instamessage.free.chat.sticker;

import android.support.v4.view.ViewPager;

import com.galmelin.instamessage.free.account.FlurryReporter;

/**
 * Registered on the sticker alert's pager; only onPageSelected reports anything.
 */
class StickerAlertPageListener implements ViewPager.OnPageChangeListener {

    private final StickerAlertDialog dialog;

    StickerAlertPageListener(StickerAlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int state) {
        // The selected index is ignored, so a swipe in either direction ends the same event name.
        FlurryReporter.endEvent("Conversation_Sticker_Indroduct_Slide");
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }
}
