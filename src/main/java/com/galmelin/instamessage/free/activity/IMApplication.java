/*
 * Bootstraps the process-wide services when the app starts and reacts to push-token delivery.
 * onCreate first registers a listener for GCM token events. That listener reports how long the
 * token took to arrive since sessionStartTime, then stores the token. After that, onCreate sizes
 * the image memory cache, loads the data engine, fetches remote and bundled configuration for
 * either the test or production server, creates the auth and account singletons and restores a
 * saved login. Several managers are created only from the upgrade listener's callback, after the
 * upgrader reports success, and onLowMemory drops the image cache.
 */
package com.galmelin.instamessage.free.activity;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ZALLANEX.DataEngine.HSIMDataEngine;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserSyncManager;
import com.galmelin.instamessage.free.alert.LocalPushScheduler;
import com.galmelin.instamessage.free.api.ApiEndpoints;
import com.galmelin.instamessage.free.chat.receive.MessageReceiver;
import com.galmelin.instamessage.free.credits.IapManager;
import com.galmelin.instamessage.free.inbox.RBoxManager;
import com.tormerio.util.Logger;
import com.galmelin.instamessage.free.settings.blocklist.BlockListManager;
import com.tormerio.account.sync.AccountInfo;
import com.tormerio.account.sync.AccountSyncHelper;
import com.tormerio.account.type.AccountProvider;
import com.tormerio.account.type.AccountType;
import com.tormerio.event.DeviceTokenEvent;
import com.tormerio.event.Event;
import com.tormerio.event.EventListener;
import com.tormerio.event.EventManager;
import com.tormerio.event.EventType;
import com.tormerio.instagram.api.AuthManager;
import com.tormerio.config.RestrictionManager;
import com.tormerio.util.AppContext;
import com.tormerio.util.Logger;
import com.tormerio.util.ConfigManager;
import com.tormerio.util.MarketUtils;
import com.tormerio.app.AppInfo;
import com.eltevia.bitmap.ImageLoader;
import com.eltevia.events.MainApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IMApplication extends MainApplication {
    /**
     * Event-bus channel posted by the mini chat when the user sends a text; the data is a list
     * holding the receiving UserProfile.
     */
    public static final String IM_MINI_CHAT_SENT = "IM_MINI_CHAT_SENT";

    /**
     * Start of the timing window for the first token event, in milliseconds. Zero means no timing
     * is pending, and the token listener resets it to zero after one report.
     */
    public static long sessionStartTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before the rest of the setup, so a token event posted during initialisation
        // still reaches this listener.
        EventManager.getInstance().addListener(EventType.GCM_TOKEN_RECEIVED, new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (sessionStartTime>0){
                    // Elapsed seconds, truncated by integer division: 1,999 ms gives 1 and falls
                    // in "(0-1]", while 2,000 ms gives 2 and falls in "(1-5]".
                    long sessionLen = (System.currentTimeMillis()- sessionStartTime)/1000;
                    // Cleared at once so that later token events in the same process skip the
                    // timing report.
                    sessionStartTime =0;
                    boolean tokenReceived = true;
                    // Reads the token already stored, before the new one is saved at the end of
                    // this listener, so the result reflects whether a token had been stored
                    // earlier.
                    if (TextUtils.isEmpty(AccountManager.getDeviceToken())) {
                        tokenReceived = false;
                    }
                    Map<String,String> parameters = new HashMap<String,String>();
                    String localLanguage = Locale.getDefault().toString();
                    // Each bucket is an upper-inclusive range in seconds. The default-locale
                    // string is added as "Country" only for waits above 15 seconds; for example,
                    // 30 s gives Time "(15-45]" plus Country.
                    if (sessionLen<=1) {
                        parameters.put("Time","(0-1]");
                    } else if (sessionLen <= 5) {
                        parameters.put("Time", "(1-5]");
                    } else if (sessionLen <= 15) {
                        parameters.put("Time", "(5-15]");
                    } else if (sessionLen <= 45) {
                        parameters.put("Time", "(15-45]");
                        parameters.put("Country", localLanguage);
                    } else if (sessionLen <= 90) {
                        parameters.put("Time", "(45-90]");
                        parameters.put("Country", localLanguage);
                    } else if (sessionLen <= 180) {
                        parameters.put("Time", "(90-180]");
                        parameters.put("Country", localLanguage);
                    } else if (sessionLen <= 300) {
                        parameters.put("Time", "(180-300]");
                        parameters.put("Country", localLanguage);
                    } else{
                        parameters.put("Time", "(300-∞)");
                        parameters.put("Country", localLanguage);
                    }
                    if (tokenReceived) {
                        FlurryReporter.logEvent("Token_Existence_Result_Succeed",parameters);
                    } else {
                        FlurryReporter.logEvent("Token_Inexistence_Result",parameters);
                    }
                }
                // Runs for every token event, timed or not, and the cast assumes events on this
                // channel are DeviceTokenEvent instances.
                String token = ((DeviceTokenEvent)event).getToken();
                Logger.debug("received event,GCM_TOKEN_RECEIVED:" + token);
                Logger.log("HSEventMgr", "GCM_TOKEN_RECEIVED: " + token);
                AccountManager.setDeviceToken(token);
            }
        });
        initImageCache();
        initDataEngine();
        MarketUtils.init(IMApplication.this, "market.conf");
        AppInfo.init();
        // The server flag picks which remote config URL is fetched, and the download is kept under
        // the given local file name.
        RestrictionManager.getInstance().fetchConfig(ApiEndpoints.isTestServer() ?
                "http://dev-configs.example/android/configs/dev-config-1.4.0.conf" :
                "http://cdn.example/android/configs/config-1.4.1.conf",
                "HSRemoteConfig.conf", null, null);

        // The same server flag selects which bundled config file ConfigManager loads.
        if (ApiEndpoints.isTestServer()) {
            Logger.log("config_d");
            ConfigManager.getInstance().loadConfig(this, "config_d.ya");
        } else{
            Logger.log("config");
            ConfigManager.getInstance().loadConfig(this, "config.ya");
        }

        AuthManager.getInstance(this);
        com.tormerio.account.api.AccountManager.getInstance(IMApplication.this);
        AccountProvider.getInstance(IMApplication.this);
        // Has to follow the auth and account singleton creation above, because it logs in through
        // AuthManager.getInstance() and syncs accounts.
        restoreLoginSession();
        com.galmelin.instamessage.free.account2.AccountManager.getInstance();

        IapManager.getInstance();

        // These managers are created only once the upgrader reports success, so none of them
        // starts before an upgrade has finished.
        config.AppConfig.upgrader.addUpgradeListener(new Runnable() {
            @Override
            public void run() {
                Logger.log("upgrade success");
                RBoxManager.getInstance();
                UserSyncManager.getInstance();
                BlockListManager.getInstance();
                MessageReceiver.getInstance();
                LocalPushScheduler.getInstance();
            }
        });
        Logger.info("app started:deviceToken:" + AccountManager.getDeviceToken());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Frees the memory cache that initImageCache sized.
        ImageLoader.clearCache();
    }

    /**
     * Rebuilds the logged-in state from the "config" preferences at startup. All five stored
     * strings must be non-empty, otherwise nothing happens. When they are, it logs in with the
     * user ID and token, then syncs one Instagram account with the main ID, session ID and packed
     * policy value.
     */
    private void restoreLoginSession() {
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences("config", 0);
        String igmAccessToken = preferences.getString("loginToken", "");
        String sessionID = preferences.getString("loginSessionId", "");
        String userID = preferences.getString("loginUserId", "");
        String mid = preferences.getString("loginUserMainId", "");
        String username = preferences.getString("loginUserName", "");
        // Policy value sent with the account sync; it stays 0 while push notifications are on.
        int value = 0;
        boolean pushNotificationStatus = preferences.getBoolean("PushNotificationStatus", true);
        if (!pushNotificationStatus) {
            int msgPolicyValue = preferences.getInt("msgPolicyValue", 0);
            int likePolicyValue = preferences.getInt("likePolicyValue", 0);
            // Packs the message policy into the low two bits and the like policy above them:
            // message 1 and like 2 give 1 + 8 = 9. Both stay separable only while the message
            // value is within 0 to 3.
            value = msgPolicyValue + (likePolicyValue << 2);
        }
        // credentials are masked so they never reach the log
        Logger.debug("igmAccessToken:" + (TextUtils.isEmpty(igmAccessToken) ? "" : "***"));
        Logger.debug("sessionID:" + (TextUtils.isEmpty(sessionID) ? "" : "***"));
        Logger.debug("userID:" + userID);
        Logger.debug("mid:" + mid);
        Logger.debug("username:" + username);
        if (TextUtils.isEmpty(igmAccessToken)
                || TextUtils.isEmpty(sessionID)
                || TextUtils.isEmpty(userID)
                || TextUtils.isEmpty(mid)
                || TextUtils.isEmpty(username)) {
            return;
        }
        AuthManager.getInstance().loginWithCredentials(userID, igmAccessToken);
        List<AccountInfo> accountInfos = new ArrayList<AccountInfo>();
        AccountInfo accountInfo = new AccountInfo(userID, AccountType.INSTAGRAM, username);
        accountInfos.add(accountInfo);
        AccountSyncHelper.syncAccounts(AppContext.context, mid, sessionID, String.valueOf(value), accountInfos);
    }

    /**
     * Sizes the image memory cache in kilobytes as a percentage of the VM heap limit, using 15
     * percent unless remote config sets "InitImageCachePercent".
     */
    private void initImageCache() {
        long maxMemSize = Runtime.getRuntime().maxMemory();
        Logger.log("maxMemory:" + maxMemSize);
        int whichVersion = RemoteConfigReader.getInt("InitImageCachePercent", 15);
        // Every step is long arithmetic before rounding, so the fraction is already dropped. For
        // example, a 268,435,456-byte heap gives 262,144 K, and times 15 over 100 that is 39,321
        // K.
        int imageMemSize = Math.round(maxMemSize / 1024 * whichVersion / 100);
        Logger.log("imageMemSize:" + imageMemSize + "K");
        ImageLoader.initMemoryCache(imageMemSize);
    }

    /**
     * Initialises the data engine for the selected server. Debug builds then override its server
     * addresses, which only works after initEnv.
     */
    private void initDataEngine() {
        //DataEngine init
        try {
            HSIMDataEngine.initEnv(ApiEndpoints.isTestServer(), true);
            if (Logger.isDebug()) {
                HSIMDataEngine.setServerAddr("http://203.0.113.10/api/v1/", "http://203.0.113.10/api/v1/");
            }
        } catch (Throwable e) {
            String result = "";
            final String dirPath = MainApplication.getInstance().getApplicationInfo().dataDir;
            if (TextUtils.isEmpty(dirPath)) {
                // "NULL" marks a missing data directory path.
                result = "NULL";
            } else {
                File myDataDir = new File(dirPath);
                result += "[";
                String[] list = myDataDir.list();
                // Names are sorted and each one is followed by a comma, so a directory holding "a"
                // and "b" gives "[a,b,]". An empty or unreadable directory gives "[]".
                if (list != null && list.length > 0) {
                    Arrays.sort(list);
                    for (String file : list) {
                        result += (file + ",");
                    }
                }
                result += "]";
                File myLibDir = new File(dirPath + "/lib");
                result += " [";
                String[] listLib = myLibDir.list();
                if (listLib != null && listLib.length > 0) {
                    Arrays.sort(listLib);
                    for (String file : listLib) {
                        result += (file + ",");
                    }
                }
                result += "]";
            }
            Map<String, String> flurryPara = new HashMap<String, String>();
            flurryPara.put("Info", result);
            FlurryReporter.logEvent("libDataEngineLoadError", flurryPara);
        }
    }
}
