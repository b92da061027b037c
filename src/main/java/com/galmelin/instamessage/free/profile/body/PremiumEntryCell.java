/*
 * Shows whether the displayed user is premium, through an icon and a caption, and on the user's
 * own root profile keeps a one-time "new" badge on the entry. runPendingActions picks icon and
 * text from the stored user's premium flag; it runs at creation, on the will-change-to-premium
 * event and, in ME_ROOT mode only, after the login profile loads. The badge flag lives in device
 * preferences keyed by the Instagram id, defaults to true, and is cleared on the first tap.
 */
package com.galmelin.instamessage.free.profile.body;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainTab;
import com.galmelin.instamessage.free.profile.ProfileType;
import com.eltevia.events.Callback;
import com.eltevia.events.MainApplication;
import com.eltevia.util.CommonUtils;

import java.util.Observable;
import java.util.Observer;

public class PremiumEntryCell extends TitledCell {
    /**
     * Kept as passed in; refreshes reread this same object, so they reflect only changes made to
     * it.
     */
    private final UserProfile userInfo;
    private final ProfileType profileMode;

    public PremiumEntryCell(Context context, UserProfile userInfo, ProfileType profileMode) {
        super(context, R.layout.profile_pa_credits_entry, context.getString(R.string.pa_credits_entry_caption));
        this.userInfo = userInfo;
        this.profileMode = profileMode;
    }

    final void runPendingActions() {
        TextView paPointNameText = (TextView) getRootView().findViewById(R.id.tv_pa_credits_name);
        ImageView tipIcon = (ImageView) getRootView().findViewById(R.id.iv_pa_icon);
        if (userInfo.isPremium()) {
            tipIcon.setImageResource(R.drawable.pa_icon_premium);
            paPointNameText.setText(R.string.pa_credits_entry_content_premium);
        } else {
            tipIcon.setImageResource(R.drawable.pa_icon_normal);
            paPointNameText.setText(R.string.pa_credits_entry_content_basic);
        }
    }

    /**
     * Example: ME_ROOT with no stored key gives true, ME_ROOT after a tap gives false, and any
     * other mode gives false.
     */
    final boolean shouldShowBadge() {
        return profileMode == ProfileType.ME_ROOT
                && AccountManager.getDevicePreferences().getBoolean("ProfileAccountBadgeNew_" + AccountManager.getInstagramId(), true);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        runPendingActions();

        // Login refresh and badge reporting apply only to the user's own root profile.
        if (profileMode == ProfileType.ME_ROOT) {
            MainApplication.eventBus.register(this, "LOGIN_USER_PROFILE_FINISHED", new Observer() {
                @Override
                public void update(Observable observable, Object o) {
                    runPendingActions();
                }
            });
            // Reports this cell's badge count to the profile tab
            addStoreCallback("PROFILE_CALLABLE_BADGE_NUMBER", new Callback() {
                @Override
                public Object call(Object arg) {
                    return shouldShowBadge() ? 1 : 0;
                }
            });
        }

        observe("PROFILE_EVENT_WILL_CHANGE_TO_PREMIUM", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                runPendingActions();
            }
        });

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CommonUtils.isRapidCall()) {
                    FlurryReporter.endEvent("PA_Account_Table_Clicked");
                    logEvent("PROFILE_EVENT_GO_PREMIUM");

                    // Clearing only while the badge shows keeps later taps from reposting the tab
                    // badge event.
                    if (shouldShowBadge()) {
                        // The flag is written before the event is posted, so anything recounting
                        // badges in response already reads false.
                        AccountManager.getDevicePreferences().edit()
                                .putBoolean("ProfileAccountBadgeNew_" + AccountManager.getInstagramId(), false)
                                .commit();
                        MainApplication.eventBus.postWithData("MAIN_TAB_BADGE_CHANGED", MainTab.PROFILE);
                        setNewBadgeVisible(false);
                    }
                }

            }
        });

        // Initial badge state; stays hidden outside ME_ROOT.
        setNewBadgeVisible(shouldShowBadge());
    }
}
