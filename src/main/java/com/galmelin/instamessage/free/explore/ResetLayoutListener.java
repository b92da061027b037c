/*
 * When showList's slide ends, whatever the finished flag says, this swaps the list's layout params
 * for fresh MATCH_PARENT ones. That drops the negative bottom margin showList set.
 */
package com.galmelin.instamessage.free.explore;

import android.widget.RelativeLayout;

import com.eltevia.view.FinishListener;

class ResetLayoutListener implements FinishListener {

    final ExploreListPage owner;

    ResetLayoutListener(ExploreListPage owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished(boolean finished) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        this.owner.listView.setLayoutParams(params);
    }
}
