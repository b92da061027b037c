/*
 * Handles a tap on the "male" row of the gender filter menu. When the profile is complete, it sets
 * the filter to male, closes the menu and logs the choice.
 */
package com.galmelin.instamessage.free.explore;

import android.view.View;
import android.view.View.OnClickListener;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.eltevia.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

class MaleFilterClickListener implements OnClickListener {
    final FilterMenu filterMenu;

    MaleFilterClickListener(FilterMenu filterMenu) {
        this.filterMenu = filterMenu;
    }

    public void onClick(View v) {
        // Rapid repeat taps are ignored; an incomplete profile opens the gender dialog instead of
        // changing the filter.
        if (!CommonUtils.isRapidCall()
                && this.filterMenu.playExitAnimation()) {
            GenderPreference pref = new GenderPreference();
            pref.setGender(Gender.MALE);
            this.filterMenu.updateSelection(pref);
            this.filterMenu.dismiss();
            Map<String, String> eventValues = new HashMap();
            eventValues.put("content", "Male");
            FlurryReporter.logEvent("Explore_Filter_Options_Choosed", eventValues);
        }
    }
}
