/*
 * Click handler that asks the credits page to fetch its credits again through refreshCredits.
 */
package com.galmelin.instamessage.free.credits;

import android.view.View;

class CreditsPageRefreshListener implements View.OnClickListener {

    private final CreditsPage page;

    CreditsPageRefreshListener(CreditsPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        this.page.refreshCredits();
    }
}
