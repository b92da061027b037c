/*
 * Handles a tap on the "both" row of the gender filter menu by resetting the filter to the default
 * gender, closing the menu and logging the choice; unlike the male and female rows, it does not
 * require a complete profile first.
 */
package com.galmelin.instamessage.free.explore;

import android.view.View;
import android.view.View.OnClickListener;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.eltevia.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

class BothFilterClickListener implements OnClickListener {
    final FilterMenu filterMenu;

    BothFilterClickListener(FilterMenu filterMenu) {
        this.filterMenu = filterMenu;
    }

    public void onClick(View v) {
        // Taps that arrive too soon after another call are ignored, so a double tap applies the
        // filter and logs the event only once.
        if (!CommonUtils.isRapidCall()) {
            GenderPreference pref = new GenderPreference();
            pref.setGender(Gender.DEFAULT);
            this.filterMenu.updateSelection(pref);
            this.filterMenu.dismiss();
            Map<String, String> eventValues = new HashMap();
            eventValues.put("content", "Both");
            FlurryReporter.logEvent("Explore_Filter_Options_Choosed", eventValues);
        }
    }
}
