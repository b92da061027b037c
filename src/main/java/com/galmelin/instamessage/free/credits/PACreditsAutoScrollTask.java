/*
 * Timer task that advances the intro pager by one page, setting autoAdvancing first so the page
 * listener sees the change as automatic. With 4 items at index 3, seq 4 reaches the size and
 * disables auto scroll instead.
 */
package com.galmelin.instamessage.free.credits;

class PACreditsAutoScrollTask implements Runnable {

    final PACreditsIntroViewPager pager;

    PACreditsAutoScrollTask(final PACreditsIntroViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void run() {
        int seq = this.pager.getCurrentItemIndex() + 1;

        if (seq >= this.pager.getItemSize()) {
            this.pager.disableAutoScroll();
        } else {
            this.pager.autoAdvancing = true;
            this.pager.setCurrentItem(seq);
        }
    }
}
