/*
 * Sends the user to a separate follower-tracking app, or offers it through an alert panel when it
 * is not installed. launchFollowerTracker checks the package name read from remote config, with a
 * built-in default, then either opens the app or shows this alert, and logs the cause as the event
 * name with Action set to open or download. In the alert, the close icon and taps on the panel
 * dismiss it, while the try button dismisses it and opens the app.
 */
package com.galmelin.instamessage.free.profile.body.follow;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.media.AppUtils;
import com.eltevia.navigation.AnimatedPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FollowerTrackAlert extends AnimatedPanel {
    private ArrayList followerItems = new ArrayList();
    private ImageView closeButton;
    private TextView followersButton;

    public FollowerTrackAlert(Context context) {

        super(context, R.layout.follower_track_alert);

   }

    public static void launchFollowerTracker(Context context, String cause) {
        Map eventPara = new HashMap();
        if (AppUtils.isPackageInstalled(RemoteConfigReader.getString("FollowerTracker", "Packagename", "com.galmelin.followertracker"))) {
            eventPara.put("Action", "open");
            FlurryReporter.endEvent("FollowerTracker_Enter");
            // context is cast to Activity, so callers must pass an Activity or the cast throws.
            AppUtils.openApp((Activity) context, RemoteConfigReader.getString("FollowerTracker", "Packagename", "com.galmelin.followertracker"));
        } else {
            eventPara.put("Action", "download");
            new FollowerTrackAlert(context).show();
        }
        FlurryReporter.logEvent(cause,eventPara);
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        closeButton = (ImageView) getRootView().findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanel(true);
            }
        });

        // Taps on the panel outside views with their own listeners also dismiss it.
        getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanel(true);
            }
        });

        followersButton = (TextView) getRootView().findViewById(R.id.tv_btn_try_followers);
        followersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanel(false);
                // Same Activity cast as launchFollowerTracker, so the alert must be built with an
                // Activity context.
                AppUtils.openApp((Activity) getContext(), RemoteConfigReader.getString("FollowerTracker", "Packagename", "com.galmelin.followertracker"));
                AppUtils.isPackageInstalled(RemoteConfigReader.getString("FollowerTracker", "Packagename", "com.galmelin.followertracker"));
                FlurryReporter.endEvent("FollowerTracker_Alert_Clicked");
            }
        });
  }

}
