/*
 * Root panel of the signed-in app: it builds five tab pages and registers the event-bus observers
 * whose callbacks drive badges, alerts, pushes and kickouts. It also routes notification intents
 * to tabs and chats. onCreate picks the start: registerObservers runs at once unless launchParams
 * has is_firsttime_signup and the profile page is enabled. In that case profile setup shows first,
 * and InitRunnable calls registerObservers once it is done. Tab fields stay null until initTabs
 * runs inside registerObservers. The small observer and runnable classes share the package-private
 * fields and read and reset kickoutInProgress, followRequest and checkinDialog.
 */
package com.galmelin.instamessage.free.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.ZALLANEX.DataEngine.HSIMDataEngine;
import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.account2.AccountErrorType;
import com.galmelin.instamessage.free.activity.sidebar.SideBar;
import com.galmelin.instamessage.free.alert.AlertManager;
import com.galmelin.instamessage.free.alert.AlertType;
import com.galmelin.instamessage.free.alert.LocalPushCategory;
import com.galmelin.instamessage.free.alert.PushHandler;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.api.InstagramApi;
import com.galmelin.instamessage.free.api.InstagramRequest;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.receive.MessageReceiver;
import com.galmelin.instamessage.free.chatslist.ChatsTab;
import com.galmelin.instamessage.free.credits.earn.CreditsManager;
import com.galmelin.instamessage.free.explore.ExplorePage;
import com.galmelin.instamessage.free.friends.FriendsTab;
import com.galmelin.instamessage.free.invite.InviteTemplateView;
import com.tormerio.util.Logger;
import com.galmelin.instamessage.free.media.AppUtils;
import com.galmelin.instamessage.free.openapi.OpenApiDispatcher;
import com.galmelin.instamessage.free.profile.CreateProfilePage;
import com.galmelin.instamessage.free.profile.PremiumGate;
import com.galmelin.instamessage.free.profile.ProfilePage;
import com.galmelin.instamessage.free.profile.body.follow.FollowerTrackAlert;
import com.galmelin.instamessage.free.promote.PromoteMePage;
import com.galmelin.instamessage.free.promote.PromoteTemplateManager;
import com.galmelin.instamessage.free.settings.SettingsPage;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.app.AppInfo;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.AnimatedPanel;
import com.eltevia.navigation.DismissState;
import com.eltevia.navigation.PageStack;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelState;
import com.eltevia.navigation.TabPanel;
import com.eltevia.network.ErrorResponse;
import com.eltevia.network.ErrorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainTabsController extends Panel {
    /**
     * Null unless the panel opens with launch parameters. It decides the profile-setup start in
     * onCreate and the PROMOTE alert in registerObservers.
     */
    private final JSONObject launchParams;
    ChatsTab chatsTab;
    FriendsTab friendsPage;
    private ExplorePage explorePage;
    ProfilePage profilePage;
    private SettingsPage settingsPage;
    private MainTabBar tabContainer;
    /**
     * Pending relationship or follow request. While it is set, showFollowAlert does nothing; only
     * destroy sets it back to null.
     */
    InstagramRequest followRequest;
    /**
     * The check-in alert. It is null before the first alert, and again after the done button or
     * onDestroy closes it.
     */
    AnimatedPanel checkinDialog;
    private final OpenApiDispatcher remoteNotificationHandler = new OpenApiDispatcher();
    /**
     * Guard against overlapping kickouts. handleKickout and LogoutObserver set it; the
     * session-error and frozen-account callbacks and handleKickout's sign-out path clear it.
     */
    boolean kickoutInProgress = false;
    public MainTabsController(Context context, JSONObject launchParams) {
        super(context);
        this.launchParams = launchParams;
    }
    /**
     * Each page is wrapped in a ToolbarHeader, and the headers go to MainTabBar in the order
     * friends, chats, explore, profile, settings.
     */
    private void initTabs() {
        this.explorePage = new ExplorePage(getContext());
        this.chatsTab = new ChatsTab(getContext());
        this.friendsPage = new FriendsTab(getContext());
        profilePage = new ProfilePage(getContext(), AccountManager.getProfile(),"Profile");
        settingsPage = new SettingsPage(getContext());
        ToolbarHeader exploreToolbarHeader = new ToolbarHeader(getContext(), this.explorePage);
        ToolbarHeader newChatsToolbarHeader = new ToolbarHeader(getContext(), this.chatsTab);
        ToolbarHeader frindsToolbarHeader = new ToolbarHeader(getContext(), this.friendsPage);
        ToolbarHeader profileToolbarHeader = new ToolbarHeader(getContext(), this.profilePage);
        ArrayList<Panel> panels = new ArrayList<Panel>();
        ToolbarHeader settingsToolbarHeader = new ToolbarHeader(getContext(), this.settingsPage);
        panels.add(frindsToolbarHeader);
        panels.add(newChatsToolbarHeader);
        panels.add(exploreToolbarHeader);
        panels.add(profileToolbarHeader);
        panels.add(settingsToolbarHeader);
        tabContainer = new MainTabBar(getContext(), panels);
        addSubPanel(tabContainer);
    }
    /**
     * Reached once per onCreate, either directly or through InitRunnable after profile setup.
     * Observers are registered first, and the kickout and logout observers come last, after the
     * foreground event is queued.
     */
    void registerObservers() {
        MainApplication.eventBus.register(this, "MAIN_TAB_BADGE_CHANGED", new TabBadgeObserver(this));
        MainApplication.eventBus.register(this, "HSIM_APP_ENTER_FOREGROUND", new ResumeObserver(this));
        MainApplication.eventBus.register(this, "HSIM_APP_ENTER_BACKGROUND", new BackgroundObserver(this));
        MainApplication.eventBus.register(this, "APP_REMOTE_NOTIFICATION_RECEIVED", new PushBundleObserver(this));
        MainApplication.eventBus.register(this, "LOGIN_USER_PROFILE_WILL_FINISHED", new LoginStateObserver(this));
        MainApplication.eventBus.register(this, "SYSTEM_PHONE_STATE_CHANGED", new OutgoingCallObserver(this));
        MainApplication.eventBus.register(this, "PROMOTE_ME_NEWTEMPLATE_CHANGED", new NewTemplateObserver(this));
        MainApplication.eventBus.register(this, "TO_SHOW_ALERT", new PromoteActionObserver(this));
        MainApplication.eventBus.register(this, "SYSTEM_NO_SPACE_LEFT_ON_DEVICE", new DiskFullObserver(this));
        MainApplication.eventBus.register(this, "LOGIN_USER_DAILY_CHECK_IN_SUCCESS", new CheckinObserver(this));
        initTabs();
        copyCoverPreferences();
        UserDatabase.getInstance().migrateMessageStatus();
        HSIMDataEngine.setUidTokenSessionBundle(AccountManager.getInstagramId(), AccountManager.getDeviceToken(), AccountManager.getSessionAccessToken(), getContext().getPackageName());
        // With launch parameters the PROMOTE alert is requested. Otherwise the new-template alert
        // shows only for a non-empty getInstagramId() with the new-template flag set.
        if (launchParams != null) {
            AlertManager.getInstance().showAlert(AlertType.PROMOTE);
        } else if (!TextUtils.isEmpty(AccountManager.getInstagramId())) {
            if (PromoteTemplateManager.isAlertNewTemplate()) {
                AlertManager.getInstance().showAlert(AlertType.NEW_TEMPLATE);
            }
        }
        // Makes ResumeObserver run once after setup, including dealRemoteNotification on the
        // launch intent.
        post(new ForegroundRunnable(this));
        MainApplication.eventBus.register(this, "LIB_ACCOUNT_KICKED_OUT", new KickoutObserver(this));
        MainApplication.eventBus.register(this, "LIB_ACCOUNT_LOGOUT_SUCCESS", new LogoutObserver(this));
    }
    final void trimCacheIfNeeded() {
        post(new CacheTrimRunnable(this));
    }
    /**
     * Runs only with no pending request and with remote config turning the prompt on.
     * FollowPromptResultListener then decides from the lookup whether a dialog appears. Since
     * followRequest is reset only in destroy, the lookup happens at most once per controller.
     */
    final void showFollowAlert() {
        if (followRequest == null && RemoteConfigReader.getBoolean("FollowInstaMessageAlert", "show", false)) {
            final String uid = RemoteConfigReader.getString("FollowInstaMessageAlert", "InstamessageUid", "123456789");
            followRequest = InstagramApi.getRelationship(uid, new FollowPromptResultListener(this, uid));
            followRequest.start();
        }
    }
    /**
     * On an upgrade to the version checked below, copies the stored "cover" value to "coverLocal"
     * in the current user's per-uid preferences. When "cover" is absent, nothing is copied but the
     * commit still runs.
     */
    private void copyCoverPreferences() {
        UserProfile self = AccountManager.getProfile();
        if (AppInfo.getInstance().isUpgrade()) {
            String currentVersion = AppInfo.getInstance().getVersion();
            if (currentVersion.equals("1.2.0")) {
                SharedPreferences prefs = getContext().getSharedPreferences(self.attributes.uid, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                String cover = prefs.getString("cover", null);
                if (cover != null)
                    editor.putString("coverLocal", cover);
                editor.commit();
            }
        }
    }
    /**
     * Returns early while the alert is showing or being shown, so repeated check-in events don't
     * stack dialogs. Any other existing alert is replaced by a new one.
     */
    final void showCheckinAlert() {
        if (checkinDialog != null && (checkinDialog.getState() == PanelState.SHOWING || checkinDialog.getState() == PanelState.SHOWN))
            return;
        checkinDialog = new AnimatedPanel(getContext(), R.layout.checkin_alert);
        int todayCredits = CreditsManager.getTodayCredits();
        // Example: todayCredits 5 is formatted into the check-in title; 0 switches to the
        // already-checked-in title with no number.
        String s1 = (todayCredits == 0) ? (getContext().getText(R.string.already_check_in_alert_title).toString()) : (String.format(getContext().getText(R.string.check_in_alert_title).toString(), todayCredits));
        String s2 = String.format(getContext().getText(R.string.check_in_alert_sub_title).toString(), CreditsManager.getNextCredits());
        TextView text1 = (TextView) checkinDialog.getRootView().findViewById(R.id.textView1);
        TextView text2 = (TextView) checkinDialog.getRootView().findViewById(R.id.textView2);
        text1.setText(s1);
        Resources resources = getContext().getResources();
        Drawable coin = resources.getDrawable(R.drawable.points_ad_balance);
        // The coin is drawn at two thirds of its size; for example, a 30x30 drawable becomes 20x20
        // under integer division.
        coin.setBounds(0, 0, coin.getIntrinsicWidth() * 2 / 3, coin.getIntrinsicHeight() * 2 / 3);
        SpannableString spanString = new SpannableString(s2);
        // The subtitle string must contain "[coin]". Its last occurrence, six characters long, is
        // covered by the coin image.
        int pos = s2.lastIndexOf("[coin]");
        spanString.setSpan(new ImageSpan(coin), pos, pos + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text2.setText(spanString);
        checkinDialog.getRootView().findViewById(R.id.tv_dialog_done).setOnClickListener(new CheckinDoneClickListener(this));
        checkinDialog.show();
    }

    /**
     * A count of zero or less passes null instead of badge text; positive counts go through
     * AppUtils.formatNumber. The friends, settings and profile badge methods follow the same rule.
     */
    void updateChatsBadge(int count) {
        String totalUnread = count > 0 ? AppUtils.formatNumber(count) : null;
        tabContainer.setTabBadge(R.id.tv_chats_totalunread, totalUnread);
    }
    /**
     * Handles a push from APP_REMOTE_NOTIFICATION_RECEIVED. An in-app alert is built first when
     * shouldHandlePush allows it, and then the InstameAction value picks the follow-up.
     */
    void handleLoginPush(Bundle bundle) {
        boolean isForegroundPush = getApp().isInSession();
        String instameAction = bundle.getString("InstameAction");
        if (shouldHandlePush(instameAction)) {
            HashMap<String,String> map = new HashMap<String, String>();
            map.put("type", instameAction);
            AnalyticsAgent.getInstance().logEvent("Push_Foreground_Show", map);
            PushHandler.buildPushAlert(getContext(), bundle);
        }
        // A missing action is treated like a message push and triggers a message check.
        if (instameAction == null || instameAction.equals("message")) {
            MessageReceiver.getInstance().checkMessage(true);
        } else if (instameAction.equals("Invitee_Login") || instameAction.equals("Invitee_Friend_Login")) {
            // Invitee pushes show the alert only while the app is in session and the invitee is
            // not blocked.
            if (isForegroundPush) {
                String uid = bundle.getString("Invitee_Uid");
                UserDatabase db = UserDatabase.getInstance();
                if (!db.isUserBlocked(uid)) {
                    showInviteeLoginAlert(bundle);
                }
            }
        } else if (instameAction.equals("Invitee_Login_Credits") || TextUtils.equals(instameAction, "offerwall")) {
            // Both the credits push and the offerwall push trigger account revalidation.
            Logger.log("action:"+instameAction);
            com.galmelin.instamessage.free.account2.AccountManager.getInstance().startValidate();

        } else if (instameAction.equals("logout")) {
            AnalyticsAgent.getInstance().logEvent("Receive_LoggedOutPushNotification");
            String sessionId = bundle.getString("sessionID");
            String tokenSessionId = AccountManager.getSessionAccessToken();
            // The device is kicked off only when it has no session token or the push's sessionID
            // differs from it. A push naming the current session is ignored.
            if (TextUtils.isEmpty(tokenSessionId) || !TextUtils.equals(sessionId, tokenSessionId)) {
                ErrorResponse resp = new ErrorResponse(ErrorType.KICKOFF, null);
                MainApplication.eventBus.postWithData("APP_CONNECTION_EXCEPTION", resp);
            }
        } else if (instameAction.equals("Report_User")) {
            ErrorResponse resp = new ErrorResponse(ErrorType.COMPLAIN, null);
            MainApplication.eventBus.postWithData("APP_CONNECTION_EXCEPTION", resp);
        }
    }
    /**
     * Runs one kickout at a time. The guard stays set until the session-error or frozen-account
     * callback, or the sign-out after the switch, clears it; an unhandled reason clears it at
     * once.
     */
    void handleKickout(AccountErrorType reason) {
        if (!this.kickoutInProgress) {
            this.kickoutInProgress = true;

            // the account-loss cases fall through and share the sign-out after the switch
            switch (reason) {
                // Example: MainAccountNotFound_1001 logs its own line, then AccountDeactive_1001's
                // and HasLogout_1001's, and breaks to the shared sign-out.
                // SignupAgainRequired_1001 reaches that sign-out without logging.
                case MainAccountNotFound_1001:
                    Logger.log("kickout: MainAccountNotFound_1001");
                case AccountDeactive_1001:
                    Logger.log("kickout: AccountDeactive_1001");
                case HasLogout_1001:
                    Logger.log("kickout: HasLogout_1001");
                    break;
                case SignupAgainRequired_1001:
                    break;
                // Unknown_1002 falls into SessionError_1002. Both show the logged-out dialog and
                // return, leaving the guard set until SessionErrorRunnable runs.
                case Unknown_1002:
                    Logger.log("kickout: Unknown_1002");
                case SessionError_1002:
                    Logger.log("kickout: SessionError_1002");
                    getHost().showConfirmDialog(0, R.string.logged_out, R.string.ok, new SessionErrorRunnable(this));
                    return;
                // The guard stays set until FrozenAccountRunnable runs.
                case AccountFreeze_1006:
                    Logger.log("kickout: AccountFreeze_1006");
                    ((MainActivity) getHost()).showReportAlert(new FrozenAccountRunnable(this), true);
                    return;
                default:
                    this.kickoutInProgress = false;
                    return;
            }
            // Clearing the guard here lets a later kickout be handled again.
            Logger.log("kickout: HasLogout_1001");
            this.kickoutInProgress = false;
            ((MainActivity) getHost()).clearOverlays();
        }
    }
    /**
     * True only for message or invitee pushes, only while the app is in session, and only when the
     * selected tab's top page is neither the chats list nor a chat. That keeps the alert off a
     * screen that already shows conversations. The selected tab panel must be a PageStack.
     */
    private boolean shouldHandlePush(String instameAction) {
        boolean flag1 = TextUtils.equals(instameAction, "message") || TextUtils.equals(instameAction, "Invitee_Friend_Login") || TextUtils.equals(instameAction, "Invitee_Login");
        Logger.log("flag 1 :" + flag1);
        boolean flag2 = flag1 && !(((PageStack) findTabPanel().getSelectedPanel()).getTopPage() instanceof ChatsTab);
        Logger.log("flag 2 :" + flag2);
        boolean flag3 = flag2 && !(((PageStack) findTabPanel().getSelectedPanel()).getTopPage() instanceof ChatPage);
        Logger.log("flag 3 :" + flag3);
        return flag3 && IMApplication.getInstance().isInSession();
    }
    void updateFriendsBadge(int count)
    {
        String totalUnread = count > 0 ? AppUtils.formatNumber(count) : null;
        tabContainer.setTabBadge(R.id.tv_friends_newcount, totalUnread);
    }
    private void showInviteeLoginAlert(Bundle bundle) {
        Logger.log("inviteeLoginPush entrance");
        String uid = bundle.getString("Invitee_Uid");
        UserProfile user = new UserProfile();
        user.attributes.uid = uid;
        user.isFriend = true;
        try {
            String payloadString = bundle.getString("aps");
            JSONObject payload = new JSONObject(payloadString);
            JSONObject apsObject = payload.getJSONObject("alert");
            JSONArray localizationArgs = apsObject.getJSONArray("loc-args");
            String instagramUsername = localizationArgs.getString(0);
            user.attributes.username = instagramUsername;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String text = getContext().getString(R.string.invitee_login).replace("%1", "@" + user.attributes.username);
        // Cancel has no action; OK opens the chat through InviteeLoginRunnable.
        getHost().createAlertDialog(0, text, R.string.cancel, R.string.ok,
                null,
                new InviteeLoginRunnable(this, user),
                null);
    }
    void updateSettingsBadge(int count)
    {
        String totalUnread = count > 0 ? AppUtils.formatNumber(count) : null;
        tabContainer.setTabBadge(R.id.tv_settings_totalunread, totalUnread);
    }
    void updateProfileBadge(int count)
    {
        String totalUnread = count > 0 ? AppUtils.formatNumber(count) : null;
        tabContainer.setTabBadge(R.id.tv_profile_totalunread, totalUnread);
    }
    /**
     * Shown instead of the tabs. Its dismissal is disabled, and finishing it runs InitRunnable,
     * which registers the observers and builds the tabs.
     */
    private void showProfileSetup() {
        CreateProfilePage createProfilePage = new CreateProfilePage(getContext());
        ToolbarHeader setupHeader = new ToolbarHeader(getContext(), createProfilePage);
        setupHeader.setDismissState(DismissState.DISABLED);
        addSubPanel(setupHeader);
        createProfilePage.setOnDone(new InitRunnable(this));
    }

    @Override
    public TabPanel findTabPanel() {
        return tabContainer;
    }
    /**
     * Routes the intent after a notification tap, and OpenApiDispatcher gets the first chance at
     * it. Intents relaunched from history are skipped. The extras are removed before handling, so
     * ResumeObserver, which passes the host intent on every resume, does not act on the same push
     * twice.
     */
    void dealRemoteNotification(Intent intent) {
        if (this.remoteNotificationHandler.handleIntent(this, intent))
            return;
        Logger.log("dealRemoteNotification intent=" + intent);
        if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            final Bundle bundle = intent.getExtras();
            Logger.log("dealRemoteNotification bundle=" + bundle);
            if (bundle != null) {
                intent.replaceExtras((Bundle) null);
                final String action;
                if (this.tabContainer == null) {
                    return;
                } else {
                    // The action is logged as a foreground or background open, depending on
                    // whether the app is in session.
                    action = bundle.getString("action");

                    Logger.log("isRunningForeground():"+IMApplication.getInstance().isInSession());
                    HashMap<String,String> map = new HashMap<String, String>();
                    map.put("type", action);
                    if (IMApplication.getInstance().isInSession()){
                        AnalyticsAgent.getInstance().logEvent("Push_Foreground_Open", map);
                    }else {
                        AnalyticsAgent.getInstance().logEvent("Push_Background_Open", map);
                    }
                    Logger.log("dealRemoteNotification action=" + action);
                    // Each action branch returns itself. "offerwall" and intents the account manager
                    // accepts end here with no further step.
                    if (TextUtils.equals(action, "Invitee_Friend_Login")) {
                        MainApplication.eventBus.post("ACTIVITY_RESTORE");
                        this.selectExplorerTab();
                        this.getFriendsPage().onHidden2();
                        return;
                    } else if (TextUtils.equals(action, "Get_Followers")) {
                        MainApplication.eventBus.post("ACTIVITY_RESTORE");
                        this.selectProfileTab();
                        PageStack rootPage = profilePage.findPresentingPanel();
                        rootPage.popToRoot(false);
                        return;
                    } else if (TextUtils.equals(action, "NearbyPhoto") || TextUtils.equals(action, LocalPushCategory.NEARBY_PHOTO_REPEAT.channel)) {
                        // The explore stack is popped to its root and its pending actions run. The
                        // stored LocalPushOpenDays count is logged only when it is above zero.
                        MainApplication.eventBus.post("ACTIVITY_RESTORE");
                        PageStack ppdb = explorePage.findPresentingPanel();
                        selectChatsTab();
                        ppdb.popToRoot(false);
                        explorePage.runPendingActions();
                        int day = AccountManager.getDevicePreferences().getInt("LocalPushOpenDays", 0);
                        if (day > 0) {
                            HashMap<String, String> info = new HashMap<String, String>();
                            info.put("Day_Open", String.valueOf(day));
                            FlurryReporter.logEvent("Open_By_Local_Notification", info);
                        }
                        return;
                    } else if (TextUtils.equals(action, "Like_Media")) {
                        // Like_Media, Follow_User and PA_Expired only end their timed analytics
                        // event; no page changes.
                        FlurryReporter.endEvent("LikePhotoPush_Received");
                        return;
                    } else if (TextUtils.equals(action, "Follow_User")) {
                        FlurryReporter.endEvent("FollowPush_Received");
                        return;
                    } else if (TextUtils.equals(action, "New_Media")) {
                        MainApplication.eventBus.post("ACTIVITY_RESTORE");
                        showPromoteMe(null);
                        ApiRequests.setPushType("New_Media", null).start();
                        return;
                    } else if (TextUtils.equals(action, "PA_Expired")) {
                        FlurryReporter.endEvent("PA_Expored_Push_Open");
                        return;
                    } else if (TextUtils.equals(action, "offerwall")) {
                    } else if (TextUtils.equals(action, LocalPushCategory.FOLLOW_TRACK.channel)) {
                        FollowerTrackAlert.launchFollowerTracker(getContext(), "FollowerTracker_LocalPush");
                        return;
                    // the intent's extras were removed above: the account library reads them from the bundle
                    } else if (com.galmelin.instamessage.free.account2.AccountManager.getInstance().handleIntent(new Intent().putExtras(bundle))) {
                    } else {
                        // Fallback for message pushes: a non-empty, unblocked fromid opens a chat
                        // with that user, named by fromName. Otherwise nothing happens.
                        String fromid = bundle.getString("fromid");
                        if (fromid != null && fromid.length() != 0) {
                            UserDatabase db = UserDatabase.getInstance();
                            if (!db.isUserBlocked(fromid)) {
                                MainApplication.eventBus.post("ACTIVITY_RESTORE");
                                UserProfile theUser = new UserProfile();
                                theUser.isFriend = true;
                                theUser.attributes.uid = fromid;
                                String message = bundle.getString("fromName");
                                theUser.attributes.username = message;
                                this.getChatsTab().openChat(theUser, "", null);
                                FlurryReporter.endEvent("MessagePush_Open");
                                return;
                            }
                        }

                    }
                }

            }
        }
    }
    /**
     * Pops the explore stack to its root and pushes a ProfilePage for the user, without animation.
     */
    public void openNearbyChat(UserProfile otherUser) {
        MainApplication.eventBus.post("ACTIVITY_RESTORE");
        selectChatsTab();
        PageStack ppdb = this.getExplorePage().findPresentingPanel();
        ppdb.popToRoot(false);
        ppdb.pushPage(new ProfilePage(getContext(), otherUser,"Nearby"), false);
    }
    public void openChat(UserProfile otherUser, String origKeywords, String firstMsg) {
        MainApplication.eventBus.post("ACTIVITY_RESTORE");
        this.getChatsTab().openChat(otherUser, origKeywords, firstMsg);
    }
    public void openInvite(UserProfile otherUser, boolean prefillText) {
        InviteTemplateView view = new InviteTemplateView(getContext(), prefillText, otherUser);
        presentOnTopNoAnim(view);
    }
    /**
     * Does nothing while a PromoteMePage is presented, so the finish callback of such a second
     * request never runs.
     */
    public void showPromoteMe(final Runnable finishCallback) {
        if (!(this.getPresentedPanel() instanceof PromoteMePage)) {
            PromoteMePage pam = new PromoteMePage(getContext());
            pam.setFinishCallback(finishCallback);
            this.presentNoAnim(pam);
        }
    }
    public FriendsTab getFriendsPage() {
        return this.friendsPage;
    }
    public ExplorePage getExplorePage() {
        return this.explorePage;
    }
    public void showExplorerPage() {
        SideBar sideBar = new SideBar(getContext());
        ToolbarHeader toolbarHeader = new ToolbarHeader(getContext(), sideBar);
        this.presentNoAnim(toolbarHeader);
    }
    public ChatsTab getChatsTab() {
        return this.chatsTab;
    }
    public void selectChatsTab() {
        tabContainer.selectTab(2);
    }
    public void selectFriendsTab() {
        tabContainer.selectTab(1);
    }
    public ProfilePage getProfilePage() {
        return this.profilePage;
    }
    public void selectExplorerTab() {
        tabContainer.selectTab(0);
    }
    /**
     * Each selection through this method also ends the PA_Profile_Own_Checked timed event.
     */
    public void selectProfileTab()
    {
        tabContainer.selectTab(3);
        FlurryReporter.endEvent("PA_Profile_Own_Checked");
    }
    /**
     * The first-signup event ends whenever the flag is present, even when setup is skipped because
     * the profile page is disabled.
     */
    @Override
    protected void onCreate() {
        super.onCreate();
        if (this.launchParams == null) {
            this.registerObservers();
        } else {
            if (this.launchParams.has("is_firsttime_signup")) {
                FlurryReporter.endEvent("AccountModule_FirstSignUp");
            }
            if (this.launchParams.has("is_firsttime_signup") && CreateProfilePage.isProfileEnabled()) {
                showProfileSetup();
            } else {
                registerObservers();
            }
        }
    }
    /**
     * Clears the new-template flag at once and defers the dialog to PromoteAlertRunnable through
     * post. It returns true in every case.
     */
    public boolean showPromoteAlert() {
        Logger.log("show");
        PromoteTemplateManager.setAlertNewTemplate(false);
        post(new PromoteAlertRunnable(this));
        return true;
    }
    /**
     * Handles the PROMOTE alert. A pending new-template alert takes precedence and is shown
     * instead. Otherwise the Later/Promote Me dialog appears, and both runnables share one map for
     * the chosen action.
     */
    public void showPromoteTemplate() {
        final Map<String, String> map = new HashMap<String, String>();
        if (!TextUtils.isEmpty(AccountManager.getInstagramId())) {
            if (PromoteTemplateManager.isAlertNewTemplate()) {
                AlertManager.getInstance().showAlert(AlertType.NEW_TEMPLATE);
                return;
            }
        }
        getHost().showAlertDialog(0, R.string.promote_prompt_text, R.string.promote_prompt_cancel, R.string.promote_prompt_ok,
                new LoginPromoteLaterRunnable(this, map),
                new LoginPromoteNowRunnable(this, map),
                null);
    }
    public void refreshProfileTab() {
        selectProfileTab();
        ProfilePage profile = getProfilePage();
        PageStack rootPage = profile.findPresentingPanel();
        rootPage.popToRoot(false);
        PremiumGate.gatePremiumFeature(profile, false);
    }
    /**
     * When no child panel consumes back, an exit confirmation is shown and tracked by the host.
     * The method returns true in every case.
     */
    @Override
    protected boolean handleBackPress() {
        if (!super.handleBackPress()) {
            final AlertDialog dialog = getHost().showAlertDialog(R.string.confirm_exit_title, R.string.confirm_exit_text, R.string.cancel, R.string.ok, null, new ExitRunnable(this), null);
            getHost().trackPersistentDialog(dialog);
        }
        return true;
    }
    /**
     * Tears down the presented panel and closes the check-in alert without animation. It then
     * cancels open-API work, destroys the tab bar and calls the base class. tabContainer is still
     * null if profile setup was never finished.
     */
    @Override
    public void onDestroy() {
        if (this.getPresentedPanel() != null) {
            this.getPresentedPanel().onDestroy();
        }

        if (checkinDialog != null) {
            checkinDialog.dismissPanel(false);
            checkinDialog = null;
        }
        remoteNotificationHandler.cancelAll();
        if (tabContainer != null)
            tabContainer.onDestroy();
        super.onDestroy();
    }
    /**
     * Cancels and forgets any pending follow or relationship request before the base teardown.
     */
    @Override
    protected void destroy() {
        if (followRequest != null) {
            followRequest.cancel();
            followRequest = null;
        }
        super.destroy();
    }
}
