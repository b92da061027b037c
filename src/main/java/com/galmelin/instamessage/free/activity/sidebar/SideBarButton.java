/*
 * Shows the sidebar entry button with a badge counting promoted apps the user has not yet seen.
 * The count compares the remote config's "SidebarPromote" list with a JSON array of read ids in
 * device preferences. It is recomputed at construction and whenever the event bus posts
 * "APP_REMOTE_CONFIG_CHANGED". Tapping the button opens the explorer page, marks every listed id
 * as read and hides the badge.
 */
package com.galmelin.instamessage.free.activity.sidebar;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.credits.earn.CreditsManager;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.media.AppUtils;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;

public class SideBarButton extends Panel {
    /**
     * Field initializers run after the Panel constructor call, so getRootView already holds the
     * inflated sidebar_button layout here.
     */
    TextView badgeView = (TextView) getRootView().findViewById(R.id.tv_badge);
    ImageView button = (ImageView) getRootView().findViewById(R.id.iv_button);

    public SideBarButton(Context context) {
        super(context, R.layout.sidebar_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getHost()).getMainTabs().showExplorerPage();
                // Marking everything read before hiding the badge keeps later recounts at zero
                // until the config lists new ids.
                markAllPromotesRead();
                badgeView.setVisibility(View.GONE);
                FlurryReporter.endEvent("SideBar_Clicked");
            }

        });

        // Each config change recounts the badge from the new promotion list.
        MainApplication.eventBus.register(this, "APP_REMOTE_CONFIG_CHANGED", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                runPendingActions();
            }
        });

        runPendingActions();
    }

    /**
     * Zero hides the badge; any other count is shown through AppUtils.formatNumber.
     */
    final void runPendingActions() {

        int unreadCount = countUnreadPromotes();

        if (unreadCount == 0) {
            badgeView.setVisibility(View.GONE);
        } else {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(AppUtils.formatNumber(unreadCount));
        }

    }

    /**
     * The default empty string is not valid JSON, so a missing key lands in the outer catch and
     * yields an empty list; an entry that getString rejects is logged and skipped.
     */
    private ArrayList getReadPackages() {
        ArrayList readPackages = new ArrayList();
        String readJson = AccountManager.getDevicePreferences().getString("SideBar_ReadPackage", "");
        try {
            JSONArray readPackageArray = new JSONArray(readJson);
            for (int i = 0; i < readPackageArray.length(); i++) {

                try {
                    readPackages.add(readPackageArray.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        } catch (JSONException e) {
            // no valid stored list: nothing has been read yet
        }
        return readPackages;
    }

    /**
     * Counts each promoted AppID not yet read, except this app's own package (compared
     * case-insensitively), plus one for "FreeCreditsGroup" when credits are open and it is unread.
     * An id listed in two groups counts twice. Example: three ids, one read and one equal to this
     * package, with credits open and the group unread, gives 1+1=2. With no "SidebarPromote" entry
     * the count is 0, even for the credits group.
     */
    private int countUnreadPromotes() {
        int count = 0;
        ArrayList promoteInfo = (ArrayList) RemoteConfigReader.getDataMap().get("SidebarPromote");
        if (promoteInfo != null) {
            ArrayList readPackages = getReadPackages();
            for (Object item : promoteInfo) {
                ArrayList promoteApps = (ArrayList) ((HashMap) item).get("PromoteApp");
                if (promoteApps != null) {
                    for (Object promoteApp : promoteApps) {
                        String appId = RemoteConfigReader.getString((HashMap) promoteApp, "AppID", "");
                        if (!readPackages.contains(appId) && !appId.equalsIgnoreCase(getContext().getPackageName())) {
                            count++;
                        }
                    }
                }
            }

            if (CreditsManager.isCreditsOpen() && !readPackages.contains("FreeCreditsGroup")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Unlike the count, this also stores this app's own package id. Duplicates are skipped, and
     * the whole list is rewritten with a synchronous commit. Nothing is written when the config
     * has no "SidebarPromote" entry.
     */
    final void markAllPromotesRead() {
        ArrayList promoteInfo = (ArrayList) RemoteConfigReader.getDataMap().get("SidebarPromote");
        if (promoteInfo != null) {
            ArrayList readPackages = getReadPackages();
            for (Object item : promoteInfo) {
                ArrayList promoteApps = (ArrayList) ((HashMap) item).get("PromoteApp");
                if (promoteApps != null) {
                    for (Object promoteApp : promoteApps) {
                        String appId = RemoteConfigReader.getString((HashMap) promoteApp, "AppID", "");
                        if (!readPackages.contains(appId)) {
                            readPackages.add(appId);
                        }
                    }
                }
            }

            if (CreditsManager.isCreditsOpen() && !readPackages.contains("FreeCreditsGroup")) {
                readPackages.add("FreeCreditsGroup");
            }

            JSONArray array = new JSONArray();
            for (Object readPackage : readPackages) {
                array.put(readPackage);
            }

            AccountManager.getDevicePreferences().edit().putString("SideBar_ReadPackage", array.toString()).commit();
        }

    }


}
