/*
 * Grid cell for the recent-online and nearby columns shown when location is off. Cells in column 0
 * from row 4 onward and in column 1 from row 16 onward are placeholders: they show a drawable
 * chosen by position and ignore taps. Other cells behave as ExploreCell and log a column-specific
 * event.
 */
package com.galmelin.instamessage.free.explore;

import com.galmelin.instamessage.free.account.UserProfile;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.navigation.Panel;

public class RecentOnlineCell extends ExploreCell {

    /**
     * Eight entries indexed by iconIdIndex; each value becomes the suffix of a drawable resource
     * name.
     */
    static final int[] recentOnlineIconIds = new int[8];

    public RecentOnlineCell(Panel panel) {
        super(panel);
    }

    @Override
    public void setTag(Object o) {
        super.setTag(o);
        // Placeholder test; it must match the one in onImageClick so that cells showing
        // placeholder art are also not clickable.
        if ((this.positionX == 0 && this.positionY >= 4) || (this.positionX == 1 && this.positionY >= 16)) {
            // Column 0 maps to indices 0–3 and column 1 to 4–7, repeating every four rows; for
            // example column 1, row 18 gives 4 + 2 = 6.
            int iconIdIndex = this.positionX * 4 + (this.positionY % 4);
            int iconId = recentOnlineIconIds[iconIdIndex];
            int imgId = getContext().getResources().getIdentifier(getContext().getPackageName() + ":drawable/recentonline_lbsoff_tx" + iconId, null, null);
            // getIdentifier returns 0 when no drawable has that name, and the current image is
            // then left as it is.
            if (imgId > 0) {
                setImage(imgId);
            }
        }
    }

    @Override
    protected void onImageClick() {
        if ((this.positionX == 0 && this.positionY >= 4) || (this.positionX == 1 && this.positionY >= 16)) {
            return;
        }
        super.onImageClick();
        // Only real profiles are logged, with the event chosen by column.
        if (((UserProfile)getTag()) != null) {
            if (this.positionX == 0) {
                AnalyticsAgent.getInstance().logEvent("LBSOffView_Recent_Online_Profile_Clicked");
            } else if (this.positionX == 1) {
                AnalyticsAgent.getInstance().logEvent("LBSOffView_Nearby_Profile_Clicked");
            }
        }
    }

}
