/*
 * Click handler for the check-in alert's done button. It closes and forgets the controller's
 * checkinDialog, so the next showCheckinAlert builds a fresh one.
 */
package com.galmelin.instamessage.free.activity;

import android.view.View;

import com.eltevia.util.CommonUtils;

class CheckinDoneClickListener implements View.OnClickListener {
    final MainTabsController owner;
    CheckinDoneClickListener(MainTabsController o) {
        owner = o;
    }
    @Override
    public void onClick(View v) {
        // Taps that CommonUtils.isRapidCall flags are ignored.
        if (CommonUtils.isRapidCall()) return;
        if (owner.checkinDialog != null) {
            owner.checkinDialog.dismiss();
            owner.checkinDialog = null;
        }
    }
}
