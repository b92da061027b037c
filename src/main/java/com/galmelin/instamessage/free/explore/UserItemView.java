/*
 * Explore grid cell for the location-on view that also shows a user's distance. setTag fills in
 * the distance text, updateBadges decides whether it is shown, and hideBadges hides it together
 * with the inherited badges. Tapping opens the profile with "Nearby" as the source and logs events
 * by column.
 */
package com.galmelin.instamessage.free.explore;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.navigation.Panel;

public class UserItemView extends ExploreItemView {
    private ImageView distanceBg;
    private TextView distanceText;

    public UserItemView(Panel panel) {
        super(panel);
        // Both views are looked up once here; the layout must contain distancebg and distance.
        this.distanceBg = (ImageView) this.getView().findViewById(R.id.distancebg);
        this.distanceText = (TextView) this.getView().findViewById(R.id.distance);
    }


    @Override
    public void setTag(Object structuredJson) {
        super.setTag(structuredJson);
        UserProfile profile = (UserProfile)structuredJson;
        if (profile != null) {
            this.distanceText.setText(profile.getDistanceText());
        } else {
            this.distanceText.setText("");
        }
    }

    @Override
    protected void onImageClick() {
        UserProfile profile = (UserProfile)this.getTag();
        if (profile != null) {
            ((MainActivity)getContext()).getMainTabs().getExplorePage().openProfile(profile, "Nearby");
            if (profile.isPremium()) {
                AnalyticsAgent.getInstance().logEvent("PA_Explore_Nearby_Profile_Checked");
            }

            // Column 0 is logged as recent online and column 1 as nearby.
            if (positionX == 0) {
                AnalyticsAgent.getInstance().logEvent("LBSView_Recent_Online_Profile_Clicked");
            } else if (positionX == 1) {
                AnalyticsAgent.getInstance().logEvent("LBSView_Nearby_Profile_Clicked");
            }
        }
    }

    @Override
    protected void hideBadges() {
        super.hideBadges();
        this.distanceBg.setVisibility(View.GONE);
        this.distanceText.setVisibility(View.GONE);
    }

    @Override
    protected void updateBadges() {
        super.updateBadges();
        UserProfile profile = (UserProfile)this.getTag();
        if (profile != null) {
            // Column 1 always shows the distance. Other columns need the remote "ShowDistance"
            // flag (true by default) and coordinates that are not Double.MAX_VALUE, which here
            // means the location is unknown.
            if(positionX == 1 || (RemoteConfigReader.getBoolean("RecentOnline", "ShowDistance", true)
                    && profile.latitude != Double.MAX_VALUE && profile.longitude != Double.MAX_VALUE)) {
                this.distanceBg.setVisibility(View.VISIBLE);
                this.distanceText.setVisibility(View.VISIBLE);
            }
        }
    }
}
