/*
 * Shows a like count on a profile that is not another user's. On the current user's own root
 * profile, it shows an unread "+ N" count instead whenever unread likes exist. Counts come from
 * PersonaLoader.fetchIds and are cached in two fields; a changed pair redraws the view and posts a
 * profile tab badge change. Only the own-profile variant gets the arrow, click handling, badge
 * store callback, sync listener and initial fetch; otherwise both counts stay 0. The loader is
 * flushed before teardown.
 */
package com.galmelin.instamessage.free.profile.body.sections;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.data.sync.model.PayloadType;
import com.galmelin.instamessage.free.activity.MainTab;
import com.galmelin.instamessage.free.inbox.SyncState;
import com.galmelin.instamessage.free.inbox.SyncStatus;
import com.galmelin.instamessage.free.like.LikeListPage;
import com.galmelin.instamessage.free.like.LikePlusHelper;
import com.galmelin.instamessage.free.media.AppUtils;
import com.galmelin.instamessage.free.persona.dao.PairCallback;
import com.galmelin.instamessage.free.persona.dao.PersonaLoader;
import com.tormerio.util.Logger;
import com.eltevia.events.Callback;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.PageStack;
import com.eltevia.navigation.Panel;
import com.eltevia.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ProfileRootLikeButton extends Panel {
    final PersonaLoader likeCounter = new PersonaLoader();
    /**
     * Last counts from the loader; onPair compares against them to skip unchanged results, and the
     * click handler and badge callback read them.
     */
    int likeCount = 0;
    int unreadCount = 0;
    private final boolean isMyProfile;

    public ProfileRootLikeButton(boolean myProfile, ViewGroup parent) {
        super(parent, R.layout.profile_root_like_button);
        isMyProfile = myProfile;
    }

    final void runPendingActions() {
        final TextView likeCount = (TextView) this.getRootView().findViewById(R.id.tv_like_count), unreadCount = (TextView) getRootView().findViewById(R.id.tv_unread_num);
        // Example: own profile with 12 likes and 3 unread shows "+ 3" and hides the count, while 0
        // unread shows 12. When the profile is not the user's own, unread is ignored entirely. A
        // blank formatted value falls back to "0".
        if (this.unreadCount <= 0 || !isMyProfile) {
            final String text = AppUtils.formatCount(this.likeCount);
            likeCount.setText(TextUtils.isEmpty(text) ? "0" : text);
            likeCount.setVisibility(View.VISIBLE);
            unreadCount.setVisibility(View.GONE);
        } else {
            likeCount.setVisibility(View.GONE);
            unreadCount.setText("+ " + AppUtils.formatCount(this.unreadCount));
            unreadCount.setVisibility(View.VISIBLE);
            likeCount.setVisibility(View.GONE);
        }
    }

    final void subscribeCounts() {
        likeCounter.fetchIds(new PairCallback() {
            @Override
            public void onPair(int newLikes, int newNotifications) {
                // Only a changed pair redraws and posts the badge event; a repeat of 12 and 3 does
                // nothing.
                if (likeCount != newLikes ||
                        unreadCount != newNotifications) {
                    likeCount = newLikes;
                    unreadCount = newNotifications;
                    runPendingActions();
                    MainApplication.eventBus.postWithData("MAIN_TAB_BADGE_CHANGED", MainTab.PROFILE);
                }
            }
        });
    }

    @Override
    protected void onCreate() {
        ImageView arrow = (ImageView) getRootView().findViewById(R.id.iv_like_arrow);
        if (isMyProfile) {
            arrow.setVisibility(View.VISIBLE);
            getRootView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!CommonUtils.isRapidCall()) {
                        // With no likes, the list page is not opened and unread is left unchanged,
                        // but the count is still reported and logged, including 0.
                        if (likeCount > 0) {
                            likeCounter.saveCurrent();
                            // Unread is zeroed after the loader's current state is saved, so the
                            // badge callback returns 0 from then on.
                            unreadCount = 0;
                            MainApplication.eventBus.postWithData("MAIN_TAB_BADGE_CHANGED", MainTab.PROFILE);
                            // The container panel must be a PageStack, since the like list page is
                            // pushed onto it.
                            LikeListPage page = new LikeListPage(getRootView().getContext(), false);
                            ((PageStack)findContainerPanel()).pushPage(page, true);
                        }
                        LikePlusHelper.reportLikesCount(likeCount);
                        FlurryReporter.endEvent("MyProfile_LikeButtonWithT_Clicked");
                        Map<String, String> param = new HashMap();
                        param.put("My_LikesCount", String.valueOf(likeCount));
                        FlurryReporter.logEvent("My_LikesCount", param);
                    }
                }
            });
            addStoreCallback("PROFILE_CALLABLE_BADGE_NUMBER", new Callback() {
                @Override
                public Object call(Object paramObject) {
                    // Serves the cached unread count, so the badge matches the last fetch or the
                    // zero set by a click.
                    return unreadCount;
                }
            });
            MainApplication.eventBus.register(this, "RELATION_SYNC_STATUS_CHANGED", new Observer() {
                @Override
                public void update(Observable observable, Object param) {
                    SyncStatus status = (SyncStatus)param;
                    Logger.log("RELATION_SYNC_STATUS_CHANGED: " + status.relation + " " + status.state);
                    // Only a finished LIKE_PASSIVE sync triggers a refetch; other relations and
                    // states are only logged.
                    if ((status.relation == PayloadType.LIKE_PASSIVE) && (status.state == SyncState.SYNC_FINISHED)) {
                        Logger.log("RELATION_SYNC_STATUS_CHANGED");
                        subscribeCounts();
                    }
                }
            });
            // Initial fetch, so counts load without waiting for a sync event.
            subscribeCounts();
        }
    }

    @Override
    protected void onShowing() {
        super.onShowing();
        runPendingActions();
    }

    @Override
    protected void destroy() {
        // The loader's pending queries are cancelled before the panel's own teardown.
        likeCounter.flush();
        super.destroy();
    }
}
