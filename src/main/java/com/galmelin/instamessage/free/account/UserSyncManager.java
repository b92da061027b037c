/*
 * Keeps the logged-in user's profile, credits and status in step with the server. The work is
 * driven by event-bus observers registered once, when the eager singleton is built. Login
 * validation runs onLoginProfileFinished, which merges the server JSON into AccountManager's
 * profile, saves it, sets the data engine bundle and posts LOGIN_USER_PROFILE_FINISHED. That event
 * and each return to foreground call refreshUserInfo, whose reply goes to updateUserInfo to push
 * changed fields back and save. Each request kind is kept in its own field so a running one is not
 * started twice, and logout cancels and clears them all.
 */
package com.galmelin.instamessage.free.account;

import android.os.Handler;
import android.text.TextUtils;

import com.ZALLANEX.DataEngine.HSIMDataEngine;
import com.ZALLANEX.DataEngine.S3Connection;
import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.api.InstagramApi;
import com.galmelin.instamessage.free.api.InstagramRequest;
import com.galmelin.instamessage.free.api.RequestListener;
import com.galmelin.instamessage.free.chat.bubble.ChatBubbleExpiredBanner;
import com.galmelin.instamessage.free.chat.bubble.ExpiredBannerStatus;
import com.galmelin.instamessage.free.alert.LocalPushScheduler;
import com.galmelin.instamessage.free.credits.earn.CreditsManager;
import com.galmelin.instamessage.free.profile.upload.ElementType;
import com.galmelin.instamessage.free.profile.upload.ElementUploadResult;
import com.galmelin.instamessage.free.profile.upload.ProfileElement;
import com.galmelin.instamessage.free.profile.upload.ProfileElementManager;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.network.RequestState;

import config.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

import org.json.JSONObject;

public class UserSyncManager {

    /**
     * Built when the class is first used, and building it registers all the event observers below.
     */
    private static UserSyncManager instance = new UserSyncManager();

    /**
     * checkUserStatus does not start its query while pendingTask is Running; logout cancels and
     * clears it like the others.
     */
    ApiRequest pendingTask;
    InstagramRequest userInfoTask;
    ApiRequest messagesTask;
    /**
     * Non-null while a profile audio download is in progress; both download callbacks reset it to
     * null.
     */
    S3Connection s3Connection;
    ApiRequest creditsTask;
    ApiRequest checkInTask;

    /**
     * Registers the observers that drive every sync in this class. This object is a singleton, so
     * each event gets exactly one set of observers.
     */
    private UserSyncManager() {
        // Each return to foreground re-fetches the user and re-queries status. Both calls skip
        // starting a request while one is already running.
        // Nothing is fetched while logged out.
        MainApplication.eventBus.register(this, "HSIM_APP_ENTER_FOREGROUND", new Observer() {

            @Override
            public void update(Observable observable, Object arg0) {
                Logger.log("HSIM_APP_ENTER_FOREGROUND:" + AccountManager.isLoggedIn());
                if (AccountManager.isLoggedIn()) {
                    refreshUserInfo();
                    checkUserStatus();
                }
            }
        });

        // This runs only after the account is validated, so the profile element store belongs to
        // the current account. The validated account's event JSON also refreshes the stored
        // profile (and clears a pending upgrade flag) through onLoginProfileFinished.
        MainApplication.eventBus.register(this, "LIB_ACCOUNT_VALIDATE_SUCCESS", new Observer() {

            @Override
            public void update(Observable observable, Object arg0) {
                // The event data is cast to JSONObject inside onLoginProfileFinished, so this
                // event must carry the account's JSON.
                onLoginProfileFinished(arg0);
                checkAudioSignature();
            }
        });

        // Drops every in-flight request so its reply cannot update the profile of a user who is
        // logging out. Each field is set to null, so later null checks treat it as idle and a new
        // one can be started.
        MainApplication.eventBus.register(this, "USER_WILL_LOGOUT", new Observer() {

            @Override
            public void update(Observable observable, Object arg0) {
                if (pendingTask != null) {
                    pendingTask.cancel();
                    pendingTask = null;
                }
                if (userInfoTask != null) {
                    userInfoTask.cancel();
                    userInfoTask = null;
                }
                if (messagesTask != null) {
                    messagesTask.cancel();
                    messagesTask = null;
                }
                if (s3Connection != null) {
                    s3Connection.cancel();
                    s3Connection = null;
                }
                if (checkInTask != null) {
                    checkInTask.cancel();
                    checkInTask = null;
                }
                if (creditsTask != null) {
                    creditsTask.cancel();
                    creditsTask = null;
                }
            }
        });

        // onLoginProfileFinished posts this event last. By then the profile is saved and the data
        // engine bundle is set, so the refresh works on current data.
        // The saved profile also keeps the expired-banner status in step with premium. Losing
        // premium resets only a PREMIUM status and leaves other states alone.
        MainApplication.eventBus.register(this, "LOGIN_USER_PROFILE_FINISHED", new Observer() {

            @Override
            public void update(Observable observable, Object arg0) {
                refreshUserInfo();
                if (AccountManager.getProfile().isPremium())
                    ChatBubbleExpiredBanner.setStatus(ExpiredBannerStatus.PREMIUM);
                else if (ChatBubbleExpiredBanner.getStatus() == ExpiredBannerStatus.PREMIUM) {
                    // The non-premium branch changes nothing unless the current status is PREMIUM.
                    ChatBubbleExpiredBanner.setStatus(ExpiredBannerStatus.NORMAL_NOTSHOW);
                }
            }
        });
    }

	public static UserSyncManager getInstance() {
		return instance;
	}

	/**
	 * Downloads the audio signature again only when a local path is recorded but the file is gone.
	 * No element, or an empty path, does nothing. The download itself is skipped if another
	 * download is already running.
	 */
	final void checkAudioSignature() {
		ProfileElement audioElement = ProfileElementManager.getInstance().getElement(ElementType.AUDIO_SIGN);
        if (audioElement != null && !TextUtils.isEmpty(audioElement.localPath)) {
            if (!new File(audioElement.localPath).exists()) {
                downloadProfileAudio(audioElement.elementType, audioElement.remoteUrl);
            }
        }
    }

    public final void refreshUserInfo() {
        // A task that has finished or failed is replaced; only one that is Running blocks a new
        // request.
        if (userInfoTask == null || userInfoTask.getState() != RequestState.Running) {
            userInfoTask = InstagramApi.getUser(AccountManager.getInstagramId(), new RequestListener() {

                @Override
                public void onFinished(boolean success, JSONObject response) {
                    if (success) {
                        // A failed reply is dropped; the next foreground or profile-finished event
                        // tries again.
                        updateUserInfo(response);
                    }
                }
            });
            userInfoTask.start();
        }

    }

    /**
     * Returns false without any request when there are no downloaded app ids. Unlike the other
     * requests, a running credits request is cancelled and replaced, so the newest id list is the
     * one reported. On success each listed app id is marked as credited.
     */
    private boolean syncCredits() {
        final ArrayList<String> appIds = CreditsManager.getDownloadAppIds();
        if (appIds.size() == 0) {
            return false;
        }
        if (creditsTask != null && creditsTask.getState() == RequestState.Running) {
            creditsTask.cancel();
        }
        creditsTask = ApiRequests.downloadAppRequest(appIds, new RequestListener() {

            @Override
            public void onFinished(boolean success, JSONObject response) {
                Logger.log("syncCredits finished:" + success + " " + appIds);
                if (!success) {
                    return;
                }
                try {
                    // A missing or non-integer "credits" skips the update, but the app ids below
                    // are still marked.
                    int totalCredits = response.getInt("credits");
                    AccountManager.setCredits(totalCredits);
                    Logger.log("onConnectionSuccess: total credits " + totalCredits);
                } catch (Exception ignored) {
                }
                for (String appAdId : appIds) {
                    CreditsManager.setDownloadCredit(appAdId);
                }
            }
        });
        creditsTask.start();
        return true;
    }

    /**
     * Allows one download at a time: a call while s3Connection is set is dropped, not queued. Both
     * callbacks clear s3Connection before anything else, so a new call can start. Either way,
     * listeners of LOGIN_USER_S3_FILE_DOWNLOADED receive an ElementUploadResult carrying the url
     * and type.
     */
    public void downloadProfileAudio(final ElementType type, final String url) {
        if (s3Connection == null) {
            // The id is taken once at call time and used for the log lines and the local file
            // path.
            final String id = AccountManager.getInstagramId();
            // The no-argument Handler binds to the calling thread's Looper, so this must be called
            // on a thread that has one, such as the main thread.
            s3Connection = new S3Connection(new Handler());
            s3Connection.setOnConnFinishListener(new S3Connection.OnConnFinishListener() {

                @Override
                public void onConnFinish(String response) {
                    s3Connection = null;
                    Logger.log("ProfileHeaderAudio", "download my s3 finished " + type + " " + id);
                    try {
                        // A reply that is not valid JSON is only logged; the result below still
                        // reports success.
                        JSONObject jsonObject = new JSONObject(response);
                        Logger.log("s3DownloadConnection download onConnFinish:" + jsonObject.getString("Result"));
                        FlurryReporter.logEvent("S3RequestSend_GET", new HashMap());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ElementUploadResult result = new ElementUploadResult();
                    result.elementPath = url;
                    result.elementType = type;
                    result.success = true;
                    MainApplication.eventBus.postWithData("LOGIN_USER_S3_FILE_DOWNLOADED", result);
                }
            });
            s3Connection.setOnConnFailListener(new S3Connection.OnConnFailListener() {

                @Override
                public void onConnFail(String errorMsg) {
                    s3Connection = null;
                    Logger.log("ProfileHeaderAudio", "download my s3 failed " + type + " " + id);
                    Logger.log("s3DownloadConnection download onConnFail:" + errorMsg);
                    // A failed result goes out on the same event as success, so listeners must
                    // check result.success.
                    ElementUploadResult result = new ElementUploadResult();
                    result.elementPath = url;
                    result.elementType = type;
                    result.success = false;
                    MainApplication.eventBus.postWithData("LOGIN_USER_S3_FILE_DOWNLOADED", result);
                }
            });
            Logger.log("ProfileHeaderAudio", "donwload my s3 " + type);
            // Integer division drops the remainder, so a server time of 12345 becomes 12.
            long serverTime = AccountManager.getServerTime()/1000;
            String filePath = ProfileElement.resolveLocalPath(url, id);
            s3Connection.getObject(type.s3Folder, serverTime, filePath, url, id);
        }
    }

    /**
     * Handles the validated account JSON, and notification must be a JSONObject or the cast
     * throws. The upgrade flag is read and cleared first, so LOGIN_ENV_FINISHED goes out at most
     * once per set flag. The JSON is parsed twice. A fresh profile holding only server data is
     * posted as LOGIN_USER_PROFILE_WILL_FINISHED before the merge. The stored profile then keeps
     * any field the JSON lacks. LOGIN_USER_PROFILE_FINISHED is posted last, after the save and the
     * data engine bundle.
     */
    public void onLoginProfileFinished(Object notification) {
        boolean bNeedUpgrade = AppConfig.upgradeFlag.get();
        if (bNeedUpgrade) {
            AppConfig.upgradeFlag.set(false);
        }
        JSONObject responseObject = (JSONObject) notification;

        UserProfile profile = new UserProfile();
        profile.parseFromJson(responseObject);
        // Listeners receive the fresh profile, not AccountManager's, so they can compare it with
        // the stored profile before it is overwritten below.
        MainApplication.eventBus.postWithData("LOGIN_USER_PROFILE_WILL_FINISHED", profile);

        profile = AccountManager.getProfile();
        // Merging in place keeps stored fields that this JSON does not carry.
        profile.parseFromJson(responseObject);


        AccountManager.saveProfile(profile, false);
        if (profile.isPremium()) {
            FlurryReporter.endEvent("PA_Account");
        }

        // The bundle is built after the save, so it reads values for the account that was just
        // validated.
        HSIMDataEngine.setUidTokenSessionBundle(AccountManager.getInstagramId(), AccountManager.getDeviceToken(),
                AccountManager.getSessionAccessToken(), IMApplication.getInstance().getPackageName());
        Logger.log("bNeedUpgrade:" + bNeedUpgrade);

        if (bNeedUpgrade) {
            Logger.log("LOGIN_ENV_FINISHED");
            MainApplication.eventBus.postWithData("LOGIN_ENV_FINISHED", responseObject);
        }
        MainApplication.eventBus.postWithData("LOGIN_USER_PROFILE_FINISHED", responseObject);
    }


    /**
     * If the user already checked in today, only the result is logged and no event is posted.
     * Otherwise getAppConfig is requested unless a check-in is already running; a call in that
     * case does nothing. On failure it posts LOGIN_USER_DAILY_CHECK_IN_SUCCESS with false, and on
     * success with true, after credits are updated.
     */
    public void checkIn(final String from) {
        if (CreditsManager.isCheckedInToday()) {
            Map<String, String> dic = new HashMap<String, String>();
            dic.put("Checked", "YES");
            FlurryReporter.logEvent(from + "_CheckIn_Result", dic);
        } else {
            if (checkInTask == null || checkInTask.getState() != RequestState.Running) {
                checkInTask = ApiRequests.getAppConfig(new RequestListener() {

                    @Override
                    public void onFinished(boolean success, JSONObject response) {
                        Map<String, String> dic = new HashMap<String, String>();
                        dic.put("Checked", success ? "YES" : "NO");
                        FlurryReporter.logEvent(from + "_CheckIn_Result", dic);
                        if (!success) {
                            MainApplication.eventBus.postWithData("LOGIN_USER_DAILY_CHECK_IN_SUCCESS", Boolean.valueOf(false));
                            return;
                        }
                        // The check-in is recorded and the next reminder scheduled before the
                        // credit fields are read, so a reply without credits still counts as
                        // checked in.
                        LocalPushScheduler.getInstance().cancelCheckInPush();
                        LocalPushScheduler.getInstance().scheduleSecondDayCheckIn();
                        CreditsManager.saveCheckInDay();
                        try {
                            // All three values are read before any is stored, so one missing key
                            // leaves credits, today's credits and next credits all unchanged.
                            int credits = response.getInt("credits");
                            int todayCredits = response.getInt("this_checkin");
                            int nextCredits = response.getInt("next_checkin");

                            AccountManager.setCredits(credits);
                            CreditsManager.setTodayCredits(todayCredits);
                            CreditsManager.setNextCredits(nextCredits);
                        } catch (Exception ignored) {
                        }
                        MainApplication.eventBus.postWithData("LOGIN_USER_DAILY_CHECK_IN_SUCCESS", Boolean.valueOf(true));
                    }
                });
                checkInTask.start();
            }
        }
    }

    /**
     * Does nothing unless the reply has a "data" object. Otherwise it parses the data into a fresh
     * profile and logs the follower group. Each changed field is copied into the stored profile in
     * memory at once. The changed fields are sent to the server, and the profile is saved only
     * after that request succeeds.
     */
    public void updateUserInfo(JSONObject jsonObject) {

        JSONObject data = jsonObject.optJSONObject("data");

        final UserProfile newProfile = new UserProfile();

        if (data != null) {
            Logger.log("updateUserInfoToIHS jsonObject:" + data);
            newProfile.parseUserObject(data);
            Map<String, String> flurryMap = new HashMap<String, String>();
            flurryMap.put("followingCount", String.valueOf(newProfile.follows));
            flurryMap.put("followersCount", String.valueOf(newProfile.followedBy));
            String groupName = null;
            // Follower groups by count: 100 gives "general", 150 gives "hot5b", 2000 gives
            // "hot2k", 10000 gives "hot1w", and above that "star". The -1 left by missing counts
            // gives no group.
            if (newProfile.followedBy < 0) {
                groupName = null;
            } else if (newProfile.followedBy <= 100) {
                groupName = "general";
            } else if (newProfile.followedBy <= 500) {
                groupName = "hot5b";
            } else if (newProfile.followedBy <= 2000) {
                groupName = "hot2k";
            } else if (newProfile.followedBy <= 10000) {
                groupName = "hot1w";
            } else {
                groupName = "star";
            }
            if (!TextUtils.isEmpty(groupName)) {
                flurryMap.put("followersGroup", groupName);
            }

            FlurryReporter.logEvent("MyProfile_UserInfo", flurryMap);

            final HashMap<String, String> mapAttrs = new HashMap<String, String>();
            final UserProfile profile = AccountManager.getProfile();
            // A null value means the reply lacked the key, and an equal value is no change;
            // neither is sent.
            if (newProfile.attributes.username != null) {
                if (!TextUtils.equals(profile.attributes.username, newProfile.attributes.username)) {
                    mapAttrs.put("username", newProfile.attributes.username);
                    profile.attributes.username = newProfile.attributes.username;
                }
            }
            if (newProfile.attributes.firstName != null) {
                if (!TextUtils.equals(profile.attributes.firstName, newProfile.attributes.firstName)) {
                    mapAttrs.put("f_name", newProfile.attributes.firstName);
                    profile.attributes.firstName = newProfile.attributes.firstName;
                }
            }
            if (newProfile.attributes.profilePicture != null) {
                if (!TextUtils.equals(profile.attributes.profilePicture, newProfile.attributes.profilePicture)) {
                    mapAttrs.put("profile_picture", newProfile.attributes.profilePicture);
                    profile.attributes.profilePicture = newProfile.attributes.profilePicture;
                }
            }

            // A value of -1 means the reply had no counts, so the stored count is not overwritten
            // with an unknown value.
            if (profile.follows != newProfile.follows && newProfile.follows >= 0) {
                mapAttrs.put("follows", String.valueOf(newProfile.follows));
                profile.follows = newProfile.follows;
            }

            if (profile.followedBy != newProfile.followedBy && newProfile.followedBy >= 0) {
                mapAttrs.put("followed_by", String.valueOf(newProfile.followedBy));
                profile.followedBy = newProfile.followedBy;
            }
            // Bio is only pushed when the data has an "is_firsttime_signup" key, whatever its
            // value.
            if (data.has("is_firsttime_signup")) {
                if (newProfile.bio != null) {
                    mapAttrs.put("bio", newProfile.bio);
                    profile.bio = newProfile.bio;
                }
            }

            // Copied even when it is -1, and not sent to the server.
            profile.mediaCount = newProfile.mediaCount;
            Logger.log("updateUserInfoToIHS mapAttrs:" + mapAttrs.toString());
            // With no changes no request is made. Fields already applied in memory are saved only
            // if the update request succeeds.
            if (!mapAttrs.isEmpty()) {
                ApiRequest request = ApiRequests.updateAttributes(mapAttrs, new RequestListener() {

                    @Override
                    public void onFinished(boolean success, JSONObject response) {
                        if (success) {
                            AccountManager.saveProfile(profile, false);
                        }
                    }
                });
                request.start();
            }
        }
    }

    /**
     * True only while a check-in request exists and is Running.
     */
    public boolean isCheckInRunning() {
        return checkInTask != null && checkInTask.getState() == RequestState.Running;
    }

    /**
     * Skips everything, including the credits sync, while a status query or pendingTask is
     * Running. Otherwise it queries the current user's "messages" and "r_box_info".
     * CHECK_USER_STATUS_SUCCESS is posted only when the request succeeded and
     * ApiRequest.isSuccessResponse accepts the body.
     */
    public void checkUserStatus() {
        Logger.log("checkUserStatus :");
        if (messagesTask == null || messagesTask.getState() != RequestState.Running) {
            if (pendingTask == null || pendingTask.getState() != RequestState.Running) {
				// The credits request runs alongside the status query; neither waits for the
				// other.
				syncCredits();
                ArrayList<String> keys = new ArrayList<String>();
                keys.add("messages");
                keys.add("r_box_info");
                RequestListener callback = new RequestListener() {

                    @Override
                    public void onFinished(boolean success, JSONObject response) {
                        Logger.log("checkUserStatus response:" + response);
                        if (success && ApiRequest.isSuccessResponse(response)) {
                            MainApplication.eventBus.postWithData("CHECK_USER_STATUS_SUCCESS", response);
                        }
                    }
                };
                messagesTask = ApiRequests.queryUserAttributes(AccountManager.getInstagramId(), keys, callback);
                messagesTask.start();
            }
        }
    }
}
