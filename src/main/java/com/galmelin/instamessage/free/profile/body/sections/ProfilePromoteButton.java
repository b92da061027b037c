/*
 * Button on the user's own profile that opens the promote-me screen and badges the number of new
 * promote templates. The badge is drawn at creation and redrawn on PROMOTE_ME_NEWTEMPLATE_CHANGED,
 * which also posts a profile tab badge change. The same count is served from the store under
 * PROFILE_CALLABLE_BADGE_NUMBER.
 */
package com.galmelin.instamessage.free.profile.body.sections;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTab;
import com.galmelin.instamessage.free.media.AppUtils;
import com.galmelin.instamessage.free.promote.PromoteTemplateManager;
import com.eltevia.events.Callback;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;
import com.eltevia.util.CommonUtils;

import java.util.Observable;
import java.util.Observer;

public class ProfilePromoteButton extends Panel {
    public ProfilePromoteButton(ViewGroup parent) {
        super(parent, R.layout.profile_promote_button);
    }

    final void runPendingActions() {
        int count = PromoteTemplateManager.getNewTemplateCount();
        TextView newCount = (TextView)this.getRootView().findViewById(R.id.tv_promote_newcount);
        // A count of 0 or less hides the badge with GONE, so it takes no space; only a positive
        // count is formatted and shown.
        if (count > 0) {
            newCount.setText(AppUtils.formatNumber(Integer.valueOf(count)));
            newCount.setVisibility(View.VISIBLE);
        } else {
            newCount.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.isRapidCall()) {
                    ((MainActivity) getHost()).getMainTabs().showPromoteMe((Runnable) null);
                    FlurryReporter.endEvent("Profile_PromoteMyProfileButton_Clicked");
                }
            }
        });
        MainApplication.eventBus.register(this, "PROMOTE_ME_NEWTEMPLATE_CHANGED", new Observer() {
            @Override
            public void update(Observable paramObservable, Object paramObject) {
                runPendingActions();
                // Every template change is followed by a profile tab badge event.
                MainApplication.eventBus.postWithData("MAIN_TAB_BADGE_CHANGED", MainTab.PROFILE);
            }
        });
        // ProfileRootLikeButton registers this same store key on the current user's own root
        // profile.
        addStoreCallback("PROFILE_CALLABLE_BADGE_NUMBER", new Callback() {
            @Override
            public Object call(Object paramObject) {
                return PromoteTemplateManager.getNewTemplateCount();
            }
        });
        // Draws the badge once at creation rather than waiting for a change event.
        runPendingActions();
    }

}
