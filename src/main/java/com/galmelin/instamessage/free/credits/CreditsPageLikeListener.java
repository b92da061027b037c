/*
 * Opens a LikeListPage, constructed with true, on the credits page's parent stack, which must be a
 * PageStack. Taps that CommonUtils.isRapidCall flags are ignored.
 */
package com.galmelin.instamessage.free.credits;

import android.view.View;

import com.galmelin.instamessage.free.like.LikeListPage;
import com.eltevia.navigation.PageStack;
import com.eltevia.util.CommonUtils;

class CreditsPageLikeListener implements View.OnClickListener {

    final CreditsPage page;

    CreditsPageLikeListener(CreditsPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        if (CommonUtils.isRapidCall())
            return;
        LikeListPage page = new LikeListPage(this.page.getContext(), true);
        ((PageStack) this.page.getParentPanel()).pushPage(page, true);
    }
}
