/*
 * Settings panel where the user picks one of four bubble themes, each icon tied to a fixed key
 * from "b/default" to "b/vip_light". The chosen key is stored in device preferences per session
 * uid, but only premium accounts write or read it; all other accounts get "b/default". Picking a
 * non-default theme without premium opens an upgrade alert instead of saving. refresh redraws the
 * premium prompt and the selection marks, and records that a premium user has opened this screen.
 * It runs at construction and again whenever the login profile finishes loading.
 */
package com.galmelin.instamessage.free.chat.bubble;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.activity.MainTab;
import com.tormerio.util.Logger;
import com.galmelin.instamessage.free.profile.PremiumGate;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;
import com.eltevia.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ChatBubbleSettingsView extends Panel{

    /**
     * Tappable theme icons. The matching SelectedIcon views mark which theme is active.
     */
    private ImageView classIcon;
    private ImageView crownIcon;
    private ImageView seaIcon;
    private ImageView lightIcon;
    private ImageView classSelectedIcon;
    private ImageView crownSelectedIcon;
    private ImageView seaSelectedIcon;
    private ImageView lightSelectedIcon;

    private TextView goPaAccountText;
    private LinearLayout notPaAccountLayout;

    /**
     * The upgrade alert currently open, or null. It blocks a second alert while one is showing,
     * and each alert callback clears it.
     */
    AlertDialog upgradeAlert;

    public ChatBubbleSettingsView(Context context) {
        super(context, R.layout.settings_chat_bubbles);
        classIcon = (ImageView) getRootView().findViewById(R.id.chat_bubbles_class);
        crownIcon = (ImageView) getRootView().findViewById(R.id.chat_bubbles_crown);
        seaIcon = (ImageView) getRootView().findViewById(R.id.chat_bubbles_sea);
        lightIcon = (ImageView) getRootView().findViewById(R.id.chat_bubbles_light);
        classSelectedIcon = (ImageView) getRootView().findViewById(R.id.chat_bubbles_class_selected);
        crownSelectedIcon = (ImageView) getRootView().findViewById(R.id.chat_bubbles_crown_selected);
        seaSelectedIcon = (ImageView) getRootView().findViewById(R.id.chat_bubbles_sea_selected);
        lightSelectedIcon = (ImageView) getRootView().findViewById(R.id.chat_bubbles_light_selected);

        notPaAccountLayout = (LinearLayout) getRootView().findViewById(R.id.layout_not_pa_account);
        // Hidden until refresh decides from the premium flag.
        notPaAccountLayout.setVisibility(View.GONE);
        
       
        
        classIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each icon applies its fixed theme key and logs the selection under a short
                // bubble name.
                applyTheme("b/default");
                Map<String,String> eventInfo2 = new HashMap<String,String>();
                eventInfo2.put("Bubble_Name", "class");
    			FlurryReporter.logEvent("PA_ChatBubble_Selected", eventInfo2);
            }
        });
        crownIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTheme("b/vip_crown");
                Map<String,String> eventInfo2 = new HashMap<String,String>();
                eventInfo2.put("Bubble_Name", "crown");
    			FlurryReporter.logEvent("PA_ChatBubble_Selected", eventInfo2);
            }
        });
        seaIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTheme("b/vip_sea");
                Map<String,String> eventInfo2 = new HashMap<String,String>();
                eventInfo2.put("Bubble_Name", "sea");
    			FlurryReporter.logEvent("PA_ChatBubble_Selected", eventInfo2);
            }
        });
        lightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTheme("b/vip_light");
                Map<String,String> eventInfo2 = new HashMap<String,String>();
                eventInfo2.put("Bubble_Name", "light");
    			FlurryReporter.logEvent("PA_ChatBubble_Selected", eventInfo2);
            }
        });
        // Draws the initial state before the registration below, which handles later profile
        // loads.
        refresh();

        // A profile load can change premium status, so the panel redraws.
        MainApplication.eventBus.register(this,"LOGIN_USER_PROFILE_FINISHED", new Observer() {
            @Override
            public void update(Observable arg0, Object arg1) {
                refresh();
            }
        });
    }

    public static void saveTheme(String theme) {
        SharedPreferences.Editor editor = AccountManager.getDevicePreferences().edit();
        // Calls from non-premium accounts are silently dropped, so nothing is stored for them.
        if(AccountManager.getProfile().isPremium()) {
            editor.putString("PREFS_CHAT_BUBBLE_THEME_" + AccountManager.getSessionUid(), theme);
            editor.commit();
        }
    }

    private void applyTheme(String theme) {
        // A non-premium account picking any other theme sees the upgrade alert, and nothing is
        // saved.
        if(theme != "b/default" && !AccountManager.getProfile().isPremium()) {
            showUpgradeAlert();
        } else {
            saveTheme(theme);
            // The marks are redrawn from the stored value through getTheme, not from the argument.
            updateSelectionIcons();
        }
    }

    public static String getTheme() {
        String theme = "b/default";
        // A premium user with nothing stored gets "b/vip_crown", which is saved so later calls
        // read it back.
        if(AccountManager.getProfile().isPremium()) {
            // The key ends with the session uid; uid 42, for example, reads
            // PREFS_CHAT_BUBBLE_THEME_42.
            theme = AccountManager.getDevicePreferences().getString("PREFS_CHAT_BUBBLE_THEME_" + AccountManager.getSessionUid(), null);
            if (theme == null) {
                theme = "b/vip_crown";
                saveTheme(theme);
            }
        }

        return theme;
    }

    /**
     * True only for a premium account whose per-uid entered flag is not yet set.
     */
    public static boolean needsSettingEntered() {
        return AccountManager.getProfile().isPremium() && !AccountManager.getDevicePreferences().getBoolean("PREFS_CHAT_BUBBLE_SETTING_ENTERED_" + AccountManager.getSessionUid(), false);
    }

    final void refresh() {
        if(!AccountManager.getProfile().isPremium()){
            notPaAccountLayout.setVisibility(View.VISIBLE);

            //点击跳转到premium页面
            goPaAccountText = (TextView)getRootView().findViewById(R.id.tv_go_pa_account);
            // This listener is attached again on each refresh while the account stays non-premium.
            goPaAccountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // Taps that CommonUtils.isRapidCall flags are ignored.
                   if(!CommonUtils.isRapidCall()){
                	   PremiumGate.gatePremium(ChatBubbleSettingsView.this);
                	   FlurryReporter.endEvent("PA_ChatBubble_GoPremiun_Purchase_Button_Clicked");
                   }
                }
            });
        }else{
            notPaAccountLayout.setVisibility(View.GONE);
        }
        
        if(getTheme() != "b/default" && !AccountManager.getProfile().isPremium()) {
            applyTheme("b/default");
        } else {
            updateSelectionIcons();
        }
        // A premium user opening this panel sets the flag once, and later refreshes find it
        // already set.
        if (needsSettingEntered()) {
            markSettingEntered();
        }
    }

    private void showUpgradeAlert() {
        Logger.log("needUpgradeAlert:" + upgradeAlert);
        if (upgradeAlert == null) {
            // The callbacks, in order, are the later button, the upgrade button and a third that
            // also logs "Later". Each one resets upgradeAlert so a new alert can open.
            upgradeAlert = getHost().showAlertDialog(0, R.string.chatbubbles_need_upgrade, R.string.chatbubbles_need_upgrade_later, R.string.chatbubbles_need_upgrade_upgrade, new Runnable() {
                @Override
                public void run() {
                    Map<String,String> eventInfo2 = new HashMap<String,String>();
                    eventInfo2.put("Alert_Action", "Later");
                	FlurryReporter.logEvent("PA_ChatBubble_Selected_Lead_Alert", eventInfo2);
                    upgradeAlert = null;
                }
            }, new Runnable() {
                @Override
                public void run() {
                    PremiumGate.gatePremium(ChatBubbleSettingsView.this);
                    Map<String,String> eventInfo2 = new HashMap<String,String>();
                    eventInfo2.put("Alert_Action", "Upgrade");
                	FlurryReporter.logEvent("PA_ChatBubble_Selected_Lead_Alert", eventInfo2);
                    upgradeAlert = null;
                }
            }, new Runnable() {
                @Override
                public void run() {
                    Map<String,String> eventInfo2 = new HashMap<String,String>();
                    eventInfo2.put("Alert_Action", "Later");
                	FlurryReporter.logEvent("PA_ChatBubble_Selected_Lead_Alert", eventInfo2);
                    upgradeAlert = null;
                }

            });
            getHost().trackPersistentDialog(upgradeAlert);
        }
    }

    private void updateSelectionIcons() {
        // All four marks are reset first, so exactly one is selected for a known theme and none
        // for any other value.
        classSelectedIcon.setImageResource(R.drawable.bubble_settings_icon_unselected);
        crownSelectedIcon.setImageResource(R.drawable.bubble_settings_icon_unselected);
        seaSelectedIcon.setImageResource(R.drawable.bubble_settings_icon_unselected);
        lightSelectedIcon.setImageResource(R.drawable.bubble_settings_icon_unselected);

        String theme = getTheme();
        if (theme.equalsIgnoreCase("b/default")) {
            classSelectedIcon.setImageResource(R.drawable.bubble_settings_icon_selected);
        } else if (theme.equalsIgnoreCase("b/vip_crown")) {
            crownSelectedIcon.setImageResource(R.drawable.bubble_settings_icon_selected);
        } else if (theme.equalsIgnoreCase("b/vip_sea")) {
            seaSelectedIcon.setImageResource(R.drawable.bubble_settings_icon_selected);
        } else if (theme.equalsIgnoreCase("b/vip_light")) {
            lightSelectedIcon.setImageResource(R.drawable.bubble_settings_icon_selected);
        }
    }

    private void markSettingEntered() {
        if(AccountManager.getProfile().isPremium()) {
            SharedPreferences.Editor editor = AccountManager.getDevicePreferences().edit();
            editor.putBoolean("PREFS_CHAT_BUBBLE_SETTING_ENTERED_" + AccountManager.getSessionUid(), true);
            editor.commit();
            // Announces a badge change for the settings tab after the flag is stored.
            MainApplication.eventBus.postWithData("MAIN_TAB_BADGE_CHANGED", MainTab.SETTING);
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // The title is set after the base panel setup, through the holder that findHolder returns.
        findHolder().setTitle(getContext().getString(R.string.chatbubblessetting));
    }
}
