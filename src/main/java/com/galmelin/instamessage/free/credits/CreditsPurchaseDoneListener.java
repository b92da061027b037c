/*
 * Done button on the purchase success dialog: it dismisses the dialog and clears the page's
 * reference, so it must run only while adView is set.
 */
package com.galmelin.instamessage.free.credits;

import android.view.View;

class CreditsPurchaseDoneListener implements View.OnClickListener {

    final CreditsPurchaseListener listener;

    CreditsPurchaseDoneListener(CreditsPurchaseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View arg0) {
        this.listener.page.adView.dismiss();
        this.listener.page.adView = null;
    }
}
