/*
 * Handles a tap on the "female" row of the gender filter menu. When the profile is complete, it
 * sets the filter to female, closes the menu and logs the choice.
 */
package com.galmelin.instamessage.free.explore;

import android.view.View;
import android.view.View.OnClickListener;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.eltevia.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

class FemaleFilterClickListener implements OnClickListener {
    final FilterMenu filterMenu;

    FemaleFilterClickListener(FilterMenu filterMenu) {
        this.filterMenu = filterMenu;
    }

    public void onClick(View v) {
        // playExitAnimation returns false and opens the gender dialog when the user's profile is
        // incomplete, in which case the filter is left unchanged.
        if (!CommonUtils.isRapidCall()
                && this.filterMenu.playExitAnimation()) {
            GenderPreference pref = new GenderPreference();
            pref.setGender(Gender.FEMALE);
            this.filterMenu.updateSelection(pref);
            this.filterMenu.dismiss();
            Map<String, String> eventValues = new HashMap();
            eventValues.put("content", "Female");
            FlurryReporter.logEvent("Explore_Filter_Options_Choosed", eventValues);
        }
    }
}
