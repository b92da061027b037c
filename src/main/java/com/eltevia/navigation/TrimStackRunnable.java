/*
 * Trims a PageStack down to a target index by detaching pages from the top downward; for example,
 * size 4 and index 1 detach indices 3, then 2.
 */
package com.eltevia.navigation;

class TrimStackRunnable implements Runnable {

    final PageStack owner;

    private final int index;

    TrimStackRunnable(PageStack owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void run() {
        for (int i = owner.getSubPanels().size() - 1; i > index; i--) {
            owner.detachPage(owner.getSubPanels().get(i));
        }
    }

}
