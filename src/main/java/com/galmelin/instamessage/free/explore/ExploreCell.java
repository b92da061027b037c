/*
 * A grid cell for the popular section of the explore page that opens the tapped user's profile and
 * logs an extra event for premium users.
 */
package com.galmelin.instamessage.free.explore;

import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.navigation.Panel;

public class ExploreCell extends ExploreItemView {

    public ExploreCell(Panel panel) {
        super(panel);
    }

    @Override
    protected void onImageClick() {
        super.onImageClick();
        // The tag holds the UserProfile bound to this cell; an empty cell has no tag and the tap
        // does nothing beyond the superclass handling.
        UserProfile profile = (UserProfile)getTag();
        if (profile != null) {
            ((MainActivity) this.getContext()).getMainTabs().getExplorePage().openProfile(profile, "Popular");
            if (profile.isPremium()) {
                AnalyticsAgent.getInstance().logEvent("PA_Explore_Popular_Profile_Checked");
            }
        }

    }
}
