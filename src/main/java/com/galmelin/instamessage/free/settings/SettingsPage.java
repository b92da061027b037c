/*
 * Shows the app's settings as a grouped list and routes each tapped row to a pushed sub-page, the
 * hide-location dialog, a feedback email or a logout confirmation. onCreate builds the rows,
 * attaches the adapter and registers event-bus observers. Those observers refresh the list and tab
 * badge, keep the hide-location row's description current, and close the logout progress dialog.
 * The loggingOut flag and the current hideLocationPage are shared with handleBackPress, which
 * blocks back while either is busy, and destroy cancels any pending hide-location change. The
 * static badge helpers can be called without a page instance.
 */
package com.galmelin.instamessage.free.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.activity.MainTab;
import com.galmelin.instamessage.free.chat.bubble.ChatBubbleSettingsView;
import com.galmelin.instamessage.free.base.BaseListPage;
import com.galmelin.instamessage.free.base.ClosableDialog;
import com.galmelin.instamessage.free.like.LikeListPage;
import com.galmelin.instamessage.free.settings.blocklist.BlockListPanel;
import com.galmelin.instamessage.free.settings.notification.NotificationSettings;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.PageStack;
import com.eltevia.view.listview.GroupedAdapter;
import com.eltevia.view.listview.HSIMListView;
import com.eltevia.view.listview.OnPositionChangeListener;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SettingsPage extends BaseListPage {
    /**
     * Device-preferences key that becomes true once the user opens the hide-location setting;
     * after that, the hide-mode badge no longer counts.
     */
    private static String hideModeEnteredKey = "PREFS_HIDE_MODE_ENTERED";
    View wholePageProgressBar;
    private HSIMListView settingsList;
    SettingsItem hideLocationItem;
    private HideLocationSetting hideLocationPage;
    ClosableDialog logoutDialog;
    /**
     * Set once logout starts and cleared by either the logout success or the logout failure event;
     * while it is true, back presses are swallowed.
     */
    boolean loggingOut = false;
    public SettingsPage(Context context) {
        super(context, R.layout.settings);
    }

    /**
     * Both dialog buttons log the same event name, and the shared map's "action" entry records
     * which button was chosen. Only OK starts the logout and shows the transparent progress
     * dialog, which stays up until a logout result event dismisses it.
     */
    private void confirmLogout()
    {
        final HashMap<String, String> dataMap = new HashMap<String, String>();
        getHost().showAlertDialog(R.string.confirm_logout_title, R.string.confirm_logout_text,
                R.string.cancel, R.string.ok,
                new Runnable() {
                    @Override
                    public void run() {
                        dataMap.put("action", "cancel");
                        FlurryReporter.logEvent("Settings_LogoutAlert_Actions", dataMap);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        dataMap.put("action", "OK");
                        FlurryReporter.logEvent("Settings_LogoutAlert_Actions", dataMap);
                        logoutDialog = new ClosableDialog(getContext(), R.layout.transparent_progress);
                        com.galmelin.instamessage.free.account2.AccountManager.getInstance().logout();
                        loggingOut = true;
                        presentNoAnim(logoutDialog);
                    }
                }, null);
    }


    /**
     * Tries a mailto: URI first, with each part passed through Uri.encode, so a subject such as
     * "Hi there" becomes "Hi%20there". If the package manager reports no activity for it, the same
     * data is sent as a text/plain ACTION_SEND with extras instead.
     */
    private Intent createEmailIntent(String to, String subject, String body)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + Uri.encode(to) + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));
        List<ResolveInfo> appList = getHost().getPackageManager().queryIntentActivities(intent, 0);
        // No app handles mailto:, fall back to a plain send intent
        if (appList.isEmpty())
        {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        return intent;
    }

    /**
     * Section and row follow the order in buildItems: 0 holds liked and blocked, 1 holds chat
     * bubbles, push and hide location, 2 holds feedback and 3 holds logout. For example, (1, 2)
     * resolves to HIDE_MODE. Sub-pages are pushed by casting the parent panel to PageStack, so
     * this page must sit inside one.
     */
    private void onItemClick(int section, int row)
    {
        SettingsItem item = (SettingsItem) listView.getItem(section, row);
        switch (item.type)
        {
            case LIKED:
            {
                LikeListPage page = new LikeListPage(getContext(), true);
                ((PageStack)getParentPanel()).pushPage(page, true);

            } break;
            case BLOCKED: {
                FlurryReporter.endEvent("Settings_Blocklist_Clicked");

                BlockListPanel page = new BlockListPanel(getContext());
                ((PageStack)getParentPanel()).pushPage(page, true);
            } break;
            case CHAT_BUBBLES:
            {
                FlurryReporter.endEvent("Settings_ChatBubble_Table_Clicked");

                ChatBubbleSettingsView chatBubblePage = new ChatBubbleSettingsView(getContext());
                ((PageStack)getParentPanel()).pushPage(chatBubblePage, true);

            }break;
            case PUSH_NOTIFICATION:
            {
                FlurryReporter.endEvent("Settings_pushNotification_Clicked");

                NotificationSettings notificationSettings = new NotificationSettings(getContext());
                ((PageStack)getParentPanel()).pushPage(notificationSettings, true);
            }break;
            case HIDE_MODE: {
                FlurryReporter.endEvent("Settings_HideLocation_Clicked");

                // Cancels the previous hide-location page before replacing it, because destroy and
                // handleBackPress only ever see the latest instance.
                if (hideLocationPage != null)
                    hideLocationPage.cancelPending();
                hideLocationPage = new HideLocationSetting(this);
                // Marked before the dialog opens, so the badge clears as soon as the user enters
                // the setting, whatever they then choose.
                markHideModeEntered();
                hideLocationPage.showDialog();
            } break;
            case FEEDBACK: {
                sendFeedback();
            }break;
            case LOGOUT:
            {
                confirmLogout();
            }break;
            default:
                break;
        }
        // Redraws rows after any tap so that badge or description changes show up.
        listView.notifyChanged();
    }
    /**
     * Returns 0 to 2. For example, if chat bubbles still need a visit and hide location is on but
     * was never entered, the count is 1 + 1 = 2.
     */
    public static int getBadgeCount()
    {
        int badgeCount = 0;
        if (ChatBubbleSettingsView.needsSettingEntered()) {
            badgeCount += 1;
        }
        if (SettingsPage.shouldShowHideModeBadge()) {
            badgeCount += 1;
        }
        return badgeCount;
    }
    public static boolean shouldShowHideModeBadge() {
        // The badge shows only while hide location is on and the key is unset; a missing key reads
        // as false.
        return HideLocationSetting.isHideLocation() && !AccountManager.getDevicePreferences().getBoolean(hideModeEnteredKey, false);
    }
    /**
     * Each group header is added before its items, and the group index passed to addItem must
     * match the order of the headers. The first group gets a null header and so shows no title.
     * The hide-location description is picked from the current state here and is later refreshed
     * by the HIDE_LOCATION_CHANGED observer.
     */
    private void buildItems()
    {
        listView.addHeaderView(null);

        listView.addItem(0, new SettingsItem(SettingType.LIKED, getContext().getResources().getString(R.string.settings_likelist_item), null));
        listView.addItem(0, new SettingsItem(SettingType.BLOCKED, getContext().getResources().getString(R.string.settings_blocklist_item), null));

        listView.addHeaderView(createGroupHeader(getContext().getResources().getString(R.string.setting_group_preferences)));
        listView.addItem(1, new SettingsItem(SettingType.CHAT_BUBBLES, getContext().getResources().getString(R.string.settings_chat_bubbles), null));
        listView.addItem(1, new SettingsItem(SettingType.PUSH_NOTIFICATION, getContext().getResources().getString(R.string.Push_Notification), null));

        hideLocationItem = new SettingsItem(SettingType.HIDE_MODE, getContext().getResources().getString(R.string.Hide_Location), getContext().getResources().getString(HideLocationSetting.isHideLocation() ? R.string.Hide_Location_On : R.string.Hide_Location_Off));

        listView.addItem(1, hideLocationItem);
        listView.addHeaderView(createGroupHeader(getContext().getResources().getString(R.string.setting_group_support)));
        listView.addItem(2, new SettingsItem(SettingType.FEEDBACK, getContext().getResources().getString(R.string.feedback), null));


        listView.addHeaderView(createGroupHeader(getContext().getResources().getString(R.string.setting_group_account)));
        listView.addItem(3, new SettingsItem(SettingType.LOGOUT, getContext().getResources().getString(R.string.Sign_out), null));

    }
    private void markHideModeEntered() {
        SharedPreferences.Editor editor = AccountManager.getDevicePreferences().edit();
        editor.putBoolean(hideModeEnteredKey, true);
        // commit writes synchronously, so badge observers that re-read the preference after the
        // event below see the new value.
        editor.commit();
        MainApplication.eventBus.postWithData("MAIN_TAB_BADGE_CHANGED", MainTab.SETTING);
    }

    private void sendFeedback()
    {
        // "%1" in the subject string is replaced with the user's uid, and the body is left empty.
        // This requires a loaded profile.
        Intent emailIntent = createEmailIntent(getContext().getString(R.string.feedback_email), getContext().getString(R.string.feedback_subject).replace("%1", AccountManager.getProfile().attributes.uid), "");
        getHost().startActivity(emailIntent);
        // The transition override is called right after startActivity so the slide animation
        // applies to this launch.
        getHost().overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);

        FlurryReporter.endEvent("Settings_Feedback_Clicked");
    }
    /**
     * Returns null when the name is null or empty; callers pass that straight to addHeaderView.
     */
    protected View createGroupHeader(String groupName)
    {
        View headerView = null;
        if (!TextUtils.isEmpty(groupName))
        {
            headerView = LayoutInflater.from(getContext()).inflate(R.layout.setting_group, null);
            TextView groupNameText = (TextView)headerView.findViewById(R.id.tv_group_name);
            groupNameText.setText(groupName);
        }

        return headerView;
    }
    @Override
    protected void onCreate() {
        super.onCreate();
        findHolder().setTitle(getContext().getString(R.string.settings));

        wholePageProgressBar = getRootView().findViewById(R.id.layout_wholepageprogressbar);
        settingsList = (HSIMListView)getRootView().findViewById(R.id.lv_settings_list);
        // Every row in every group is drawn with SettingsItemView, and the adapter is kept in the
        // inherited listView field that the click and event handlers use.
        listView = new GroupedAdapter(this) {
            @Override
            protected Class getPanelClass(int group, int position) {
                return SettingsItemView.class;
            }
        };
        buildItems();
        settingsList.setAdapter(listView);
        settingsList.setScrollUpLoadEnabled(false);
        settingsList.setOnCellClickListener(new OnPositionChangeListener() {
            @Override
            public void onPositionChanged(int section, int row) {
                onItemClick(section, row);
            }
        });

        // Once the user's profile has loaded, the rows are redrawn and the settings badge is
        // re-announced, since badge checks and the feedback uid depend on account data.
        MainApplication.eventBus.register(this, "LOGIN_USER_PROFILE_FINISHED", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                listView.notifyChanged();
                MainApplication.eventBus.postWithData("MAIN_TAB_BADGE_CHANGED", MainTab.SETTING);

            }
        });
        MainApplication.eventBus.register(this, "MAIN_TAB_BADGE_CHANGED", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                // Badge events carry a MainTab, and only the SETTING tab triggers a redraw here.
                MainTab tab = (MainTab) o;
                if (tab == MainTab.SETTING) {
                    listView.notifyChanged();
                }
            }
        });
        MainApplication.eventBus.register(this, "HIDE_LOCATION_CHANGED", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                if (hideLocationItem != null)
                {
                    // Recomputes the On/Off text from the current setting instead of from event
                    // data.
                    hideLocationItem.description = getContext().getResources().getString(HideLocationSetting.isHideLocation() ? R.string.Hide_Location_On : R.string.Hide_Location_Off);
                }
                listView.notifyChanged();
            }
        });

        // Posted once at creation so the tab badge shows the starting state; the observer
        // registered just above also receives it and redraws the list.
        MainApplication.eventBus.postWithData("MAIN_TAB_BADGE_CHANGED", MainTab.SETTING);

        MainApplication.eventBus.register(this, "LIB_ACCOUNT_LOGOUT_SUCCESS", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                // Success and failure are handled the same way: the flag is cleared so back works
                // again, and the progress dialog is closed.
                loggingOut = false;
                if (logoutDialog != null)
                {
                    logoutDialog.dismiss();
                }
            }
        });

        MainApplication.eventBus.register(this, "LIB_ACCOUNT_LOGOUT_FAIL", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                loggingOut = false;
                if (logoutDialog != null)
                {
                    logoutDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onShowing() {
        super.onShowing();
        // Refreshes each time the page is shown, so badges changed elsewhere are redrawn.
        listView.notifyChanged();
    }
    @Override
    protected boolean handleBackPress() {
        // Swallow back while a logout or a hide-location change is still in progress
        if (loggingOut || (hideLocationPage != null && hideLocationPage.isPending()))
            return true;
        return super.handleBackPress();
    }

    @Override
    protected void destroy()
    {
        // Before the base teardown, hides the progress bar and cancels any pending hide-location
        // change, then drops the reference so nothing can act on it afterward.
        wholePageProgressBar.setVisibility(View.INVISIBLE);

        if (hideLocationPage != null) {
            hideLocationPage.cancelPending();
            hideLocationPage = null;
        }
        super.destroy();
    }
}
