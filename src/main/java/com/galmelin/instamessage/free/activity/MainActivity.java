/*
 * Hosts the app's panel tree. onCreate installs a root Panel and relays system broadcasts onto the
 * event bus. The first onStart runs reportStartupInfo, either directly or once the upgrade panel
 * is dismissed on APP_UPGRADE_FINISHED. reportStartupInfo logs analytics, queues file setup on a
 * worker thread and registers event-bus observers, then shows either the StartScreen loading panel
 * or the MainTabsController, depending on whether AccountManager reports a login. onLoginResult
 * saves the profile and swaps the loading panel for the tabs, or refreshes the current tab in
 * place, while clearOverlays logs out and returns to the loading panel.
 */
package com.galmelin.instamessage.free.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.VideoView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.DatabaseThread;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.SingleWorkThread;
import com.galmelin.instamessage.free.account.UserProfile;
import com.tormerio.util.Logger;
import com.galmelin.instamessage.free.media.AppUtils;
import com.galmelin.instamessage.free.profile.ProfilePage;
import com.galmelin.instamessage.free.promote.PromoteTemplateManager;
import com.galmelin.instamessage.free.base.BaseScreen;
import com.tormerio.account.type.AccountType;
import com.tormerio.app.AppInfo;
import com.tormerio.apps.framework.sub.FrameworkApplication;
import com.tormerio.emoticon.EmoticonManager;
import com.tormerio.util.Logger;
import com.tormerio.push2.EventHub;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PageStack;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.navigation.PanelState;
import com.eltevia.network.ErrorResponse;
import com.eltevia.network.ErrorType;
import com.eltevia.util.CacheManager;
import config.AppConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class MainActivity extends PanelActivity {

	/**
	 * Guards onStart so that reportStartupInfo and its observer registrations run once per
	 * activity instance, not on every return to the foreground.
	 */
	private boolean firstStart = true;
    
    /**
     * Null until showMainPage first runs; clearOverlays dismisses the panel without clearing this
     * field, so callers only check it for null.
     */
    MainTabsController mainPage;
    private StartScreen loadingView;
    
    /**
     * Relays screen on and off broadcasts as SYSTEM_SCREEN_STATE_CHANGED, with the context and
     * intent under the keys context and intent; it is registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HashMap<String,Object> info = new HashMap<String,Object>();
            info.put("context", context);
            info.put("intent", intent);
            MainApplication.eventBus.postWithData("SYSTEM_SCREEN_STATE_CHANGED", info);
        }
    };
    
    /**
     * Same relay for phone state broadcasts, posted as SYSTEM_PHONE_STATE_CHANGED.
     */
    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HashMap<String,Object> info = new HashMap<String,Object>();
            info.put("context", context);
            info.put("intent", intent);
            MainApplication.eventBus.postWithData("SYSTEM_PHONE_STATE_CHANGED", info);
        }
    };
    
	/**
	 * Replaces the loading panel with a new MainTabsController built from the login data; data is
	 * null when the user was already logged in at startup.
	 */
	private void showMainPage(JSONObject data) {
		if(loadingView != null)
			loadingView.dismissPanel(false);
		mainPage = new MainTabsController(this, data);
		getMainPanel().addSubPanel(mainPage);
	}
	
	/**
	 * The order matters to observers: LOGIN_USER_PROFILE_WILL_FINISHED carries the profile and
	 * fires before AccountManager.saveProfile, while the two finished events fire after it and
	 * carry the raw login JSON instead.
	 */
	private void saveLoginProfile(JSONObject data, UserProfile profile) {
		MainApplication.eventBus.postWithData("LOGIN_USER_PROFILE_WILL_FINISHED", profile);
        AccountManager.saveProfile(profile, false);
        Logger.log("saveloginInfo");
        MainApplication.eventBus.postWithData("LOGIN_ENV_FINISHED", data);
        MainApplication.eventBus .postWithData("LOGIN_USER_PROFILE_FINISHED", data);
	}

	/**
	 * Version analytics are sent only when the current version differs from the previous one. A
	 * previous version of 0.0.0 is reported as New and anything else as Upgrade, so 2.1.0 after
	 * 2.0.5 gives Upgrade.
	 */
	final void reportStartupInfo() {
		AppInfo appInfo = AppInfo.getInstance();
        String versionInfo = appInfo.getVersion();
        String oldVersionInfo = appInfo.getPreviousVersion();
        if (versionInfo != null && !versionInfo.equals(oldVersionInfo)) {
        	Map<String, String> param = new HashMap<String, String>();
        	param.put("VersionInfo", versionInfo);
        	if(appInfo.getPreviousVersion().equals("0.0.0"))
        		param.put("versionType", "New");	
        	else
        		param.put("versionType", "Upgrade");
        	Logger.log("ihsversion", "" + appInfo.getVersionCode() + "  " + appInfo.getPreviousVersion());
            FlurryReporter.logEvent("App_Version_Info", param);
        }
        
        Map<String, String>param = new HashMap<String, String>();
        param.put("Density", String.valueOf(getDisplayMetrics().density));
        // Reported as height x width in pixels, for example 1920x1080.
        param.put("ScreenPixels", String.valueOf(String.valueOf(getDisplayMetrics().heightPixels)) + "x" + String.valueOf(getDisplayMetrics().widthPixels));
        FlurryReporter.logEvent("DisplayMetrics", param);
		
		// File work runs on the single worker thread; only the template sync is handed back to the
		// main thread.
		SingleWorkThread.getInstance().post(new Runnable() {	
			@Override
			public void run() {
				String anoymoususerUrl = "http://images.ak.instagram.com/profiles/anonymousUser.jpg";
				String anoymoususerFile = CacheManager.getCachedFilePath(anoymoususerUrl);
				File tempFile = new File(anoymoususerFile);
				// Seeds the cache with the bundled placeholder avatar under the path derived from
				// its remote URL, so that the cached path for that URL points at an existing file.
				if (!tempFile.exists()) {
					CacheManager.saveRawImage(R.drawable.anoymoususer, anoymoususerFile);
				}
				
				// The flag is cleared after the zip is deleted, so the removal happens once.
				if (PromoteTemplateManager.isNeedCopyDefaultTemplates()) {
					PromoteTemplateManager.removeTemplateZip();
					PromoteTemplateManager.setNeedCopyDefaultTemplates(false);
				}
				
				// Templates are synced only on a first launch or after an upgrade.
				if(AppInfo.getInstance().isFirstLaunch() || AppInfo.getInstance().isUpgrade()) {
					IMApplication.runOnMainThread(new Runnable() {	
						@Override
						public void run() {
							PromoteTemplateManager.syncTemplates();
						}
					});
				}
			}
        });
		
		// Read once. It decides up front whether the loading page shows now, and at the end
		// whether the main page shows, after all observers are registered.
		boolean alreadyLoggedIn = AccountManager.isLoggedIn();
		if (!alreadyLoggedIn) {
			showLoadingPage();
		}
		
		// clearOverlays posts ACTIVITY_RESTORE; here it closes dialogs and overlays and tears down
		// the tab controller.
		MainApplication.eventBus.register(this, "ACTIVITY_RESTORE", new Observer() {		
			@Override
			public void update(Observable observable, Object data) {
				dismissPersistentDialogsAndOverlays();
		        if (mainPage != null) {
		        	mainPage.onDestroy();
		        }
			}
		});
		
		MainApplication.eventBus.register(this, "HSIM_APP_ENTER_FOREGROUND", new Observer() {		
			@Override
			public void update(Observable observable, Object data) {
				Logger.log("enterForeground");
				PromoteTemplateManager.downloadNewTemplates();
			}
		});
		
		// tokenPage and tokenDialog persist in this observer across events. A later invalid-token
		// error is therefore ignored while the alert is showing or while the login screen it
		// opened is not yet destroyed.
		MainApplication.eventBus.register(this, "APP_CONNECTION_EXCEPTION", new Observer() {		
			LoginScreen tokenPage;
			private AlertDialog tokenDialog;
			@Override
			public void update(Observable observable, Object data) {
				ErrorResponse error = (ErrorResponse) data;
				if (error.error == ErrorType.ACCESS_TOKEN_INVALID) {
                    if (tokenDialog != null && tokenDialog.isShowing() || (tokenPage != null && tokenPage.getState() != PanelState.DESTROY)) {
                        return;
                    }
					final SharedPreferences pref = AccountManager.getDevicePreferences();
					// A missing key yields 0, the start of the epoch, which is not the same day as
					// now, so the alert can show.
					long lastShowTime = pref.getLong("IGMInvalidTokenAlertTime", 0);
					// the alert is shown at most once a day
					if (AppUtils.isSameDay(lastShowTime, System.currentTimeMillis())) {
						return;
					}

					// Only the Later button stores the time, which suppresses the alert for the
					// rest of that day. The Login button closes overlays and presents a
					// LoginScreen over the tabs, but only when mainPage exists.
					tokenDialog = showAlertDialog(0, R.string.alertIGMInvalidAccessToken_text, R.string.alertIGMInvalidAccessToken_later, R.string.alertIGMInvalidAccessToken_login, new Runnable() {
						@Override
						public void run() {
							pref.edit().putLong("IGMInvalidTokenAlertTime", System.currentTimeMillis()).commit();
							FlurryReporter.endEvent("Token_Invalid_Alert_Later_Button_Clicked");
						}
					}, new Runnable() {
						@Override
						public void run() {
							dismissPersistentDialogsAndOverlays();
							if (mainPage != null) {
								tokenPage = new LoginScreen(MainActivity.this);
								mainPage.presentOnTopNoAnim(tokenPage);
							}
						}
					}, null);
                    // Not cancelable, so the back key does not close the alert; only its buttons
                    // do.
                    tokenDialog.setCancelable(false);
					FlurryReporter.endEvent("Token_Invalid_Alert_Show");
				}
			}
		});
		
		PromoteTemplateManager.updateTemplateList();
		
		// Runs last, so the tabs appear only after every observer above is registered.
		if (alreadyLoggedIn) {
			showMainPage((JSONObject)null);
		}
		
	}
  
	
	/**
	 * Dismisses the tab controller, if any, and adds a fresh StartScreen. It is called at startup
	 * when logged out, and by clearOverlays.
	 */
	private void showLoadingPage() {
		if(mainPage != null)
			mainPage.dismissPanel(false);
		loadingView = new StartScreen(this);
		getMainPanel().addSubPanel(loadingView);
	}
	
    public MainTabsController getMainTabs() {
    	return mainPage;
    }


    /**
     * Keeps at most one report alert open. Ok, Appeal and cancel each reset the flag and run
     * onFinish; the onFinish of an alert asked for while one is open runs once that one closes.
     */
    boolean dialogShowing = false;
    /**
     * Holds the onFinish of a report alert requested while another is open. Each new request
     * overwrites it, so only the latest waiting one runs.
     */
    Runnable nextFinish = null;
    public void showReportAlert(final Runnable onFinish, final boolean isLoggedInUser) {

        if (dialogShowing) {
            nextFinish = onFinish;
        } else {
            dialogShowing = true;
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.report_alert_text)
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialogShowing = false;
                            dialog.dismiss();
                            if (onFinish != null) {
                                onFinish.run();
                            }
                        }
                    })
                    .setPositiveButton("Appeal", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both stay empty if no account data can be read, and the subject is
                            // still built from them.
                            String userName = "";
                            String userID = "";
                            try {
                                if (isLoggedInUser) {
                                    userName = AccountManager.getProfile().attributes.username;
                                    userID = AccountManager.getProfile().attributes.uid;
                                }
                                else {
                                    // A user who is not logged in here is identified through the
                                    // framework account manager's sub-account for that account
                                    // type.
                                    userID = com.tormerio.account.api.AccountManager.getDefaultInstance().getAccountInfo().getSubAccount(AccountType.INSTAGRAM).getSid();
                                    userName = com.tormerio.account.api.AccountManager.getDefaultInstance().getAccountInfo().getSubAccount(AccountType.INSTAGRAM).getUserName();
                                }
                            }
                            catch (Exception e) {
                                // keep whatever was read so far
                            }
                            Logger.log("Login fail showComplainAlert, " + " userID:" + userID + " userName:" + userName);
                            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
                            // The subject is dated by server time, not by the device clock.
                            Date now = new Date(AccountManager.getServerTime());
                            String subject = "[Appeal] " + ft.format(now) + "-" + userName + "-" + userID;
                            Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
                            email.putExtra(Intent.EXTRA_SUBJECT, subject);
                            email.putExtra(Intent.EXTRA_TEXT, "Write down here why do you appeal:\n\n" + "\nNotice: Please don’t change Email Subject line data, otherwise, your appeal won’t be processed.");
                            dialog.dismiss();
                            startActivity(email);
                            dialogShowing = false;
                            if (onFinish != null) {
                                onFinish.run();
                            }
                        }
                    }).show();
            // Cancelling by back press mirrors the buttons: it clears the flag and runs onFinish.
            dialog.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogShowing = false;
                    if (onFinish != null) {
                        onFinish.run();

                    }
                }
            });
            // Every way of closing ends here. The slot is cleared before the queued onFinish runs,
            // so that callback runs once.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    Runnable next = nextFinish;
                    nextFinish = null;
                    if (next != null) {
                        next.run();
                    }
                }
            });
            // Registered as a managed dialog, so the dismissManagedDialogs call in clearOverlays
            // closes it.
            trackManagedDialog(dialog);
        }
    }
    
    /**
     * If myInstagramId is non-empty and equals the new profile's uid, the profile is saved and the
     * visible tab refreshed in place, and the method returns without rebuilding the main page. A
     * different uid first logs the old session out through clearOverlays. An empty or null id goes
     * straight to save and showMainPage.
     */
    public void onLoginResult(JSONObject data, String myInstagramId) {
        FlurryReporter.endEvent("Login_Success");
        UserProfile profile = new UserProfile();
        profile.isFriend = true;
        profile.parseFromJson(data);

        if (!TextUtils.isEmpty(myInstagramId)) {
            if (TextUtils.equals(profile.attributes.uid, myInstagramId)) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("result", "ownid");
                FlurryReporter.logEvent("Token_Invalid_Alert_Login_Button_Clicked", map);
                saveLoginProfile(data, profile);
                // Refreshes only when no sub-panels sit over the activity; the selected tab is
                // cast to PageStack to reach its top page.
                if (!this.hasSubPanels()) {
	                PageStack currentPage = (PageStack)(mainPage.findTabPanel().getSelectedPanel());
	                Panel page = currentPage.getTopPage();
	                if (page instanceof ProfilePage) {
	                    // The top profile page is replaced by a new ProfilePage built from its own
	                    // values, unless it is the one mainPage.getProfilePage() returns.
	                    if(page != mainPage.getProfilePage()) {
	                        ProfilePage profilePage = (ProfilePage)page;
	                        currentPage.dismissPresentedPanel(false);
	                        currentPage.pushPage(new ProfilePage(this, profilePage.getUser(), profilePage.getTag2()), false);
	                    }
	                } else if (page instanceof BaseScreen) {
	                    ((BaseScreen)page).onReady();
	                }
                }
                return;
            } else {
                Map<String, String> map = new HashMap<String, String>();
                map.put("result", "otherid");
                FlurryReporter.logEvent("Token_Invalid_Alert_Login_Button_Clicked", map);
                // Logs out and shows the loading page, which showMainPage below then dismisses.
                clearOverlays();
            }
        }
        saveLoginProfile(data, profile);
        showMainPage(data);
        if (profile.isPremium()) {
            FlurryReporter.endEvent("PA_Account");
        }
    }

    /**
     * Logout order: dialogs are closed, then ACTIVITY_RESTORE and USER_WILL_LOGOUT are posted
     * before AccountManager.logout runs. The tabs are dismissed, saved emoticon data is cleared
     * and the database thread quits, and finally the loading page is shown.
     */
    public void clearOverlays() {
        dismissManagedDialogs();
        MainApplication.eventBus.post("ACTIVITY_RESTORE");
        
        MainApplication.eventBus.post("USER_WILL_LOGOUT");

        if (mainPage != null) {
            mainPage.dismissPanel(false);
        }
        EmoticonManager.getInstance().clearSavedData(this);
        DatabaseThread.getInstance().quit();
        AccountManager.logout();
        showLoadingPage();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MainApplication.eventBus.postWithData("SYSTEM_CONFIGURATION_CHANGED", newConfig);
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        EventHub.getInstance().addObserver(FrameworkApplication.getInstance());
          
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(Intent.ACTION_SCREEN_ON);
        filter2.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter2);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Highest priority, so this receiver is ordered first among receivers of that broadcast.
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(phoneStateReceiver, filter);
        
        // The root panel must exist before onStart, because reportStartupInfo and the upgrade path
        // add sub-panels to it.
        Panel panel = new Panel(this);
        setMainPanel(panel);
        
        VideoView videoView = new VideoView(this);
        panel.getRootView().addView(videoView, 1, 1);
    }
    
    @Override
    protected void onDestroy() {
        unregisterReceiver(screenReceiver);
        unregisterReceiver(phoneStateReceiver);
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	// Notification intents reach the tabs only when no upgrade is pending, the tab controller
    	// exists and a user is logged in; otherwise they are dropped.
    	if(!AppConfig.upgradeState.isUpgradeNeeded() && mainPage != null && AccountManager.isLoggedIn())
    		mainPage.dealRemoteNotification(intent);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification posted with id 0 each time the activity resumes.
		nm.cancel(0);
	}
	
    @Override
    protected void onStart() {
        super.onStart();
		if(firstStart) {
			firstStart = false;
			// While an upgrade is pending and its migration still runs, the upgrade panel covers
			// the screen and startup waits for APP_UPGRADE_FINISHED, which only a running
			// migration posts.
			if(AppConfig.upgradeState.isUpgradeNeeded() && AppConfig.upgrader.isUpgrading()) {
				final Panel panLoadingPage = new Panel(this, R.layout.upgrade);
				getMainPanel().addSubPanel(panLoadingPage);
				MainApplication.eventBus.register(this, "APP_UPGRADE_FINISHED", new Observer() {	
					@Override
					public void update(Observable observable, Object data) {
						// Removes the upgrade panel before startup continues, so the loading page
						// or tabs are added to an uncovered main panel.
						panLoadingPage.dismiss();
						reportStartupInfo();
					}
				});
				
			} else {
				reportStartupInfo();
			}
		}
    }

}
