/*
 * Keeps the signed-in user's profile, credits, device token and related settings in Android
 * SharedPreferences, and mirrors the profile in a static cache. saveProfile writes the cache and
 * two preference files: the shared "config" file and a per-user file named after the current
 * Instagram sub-account id. getProfile rebuilds the cache from those same keys when it is empty,
 * so the key names in both methods must stay in step. Identity values come from the tormerio
 * account singleton's session and fall back to empty strings when it throws. getDeviceToken also
 * records through FlurryReporter whether a token was obtained, once per state change.
 */
package com.galmelin.instamessage.free.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ZALLANEX.DataEngine.HSIMDataEngine;
import com.galmelin.instamessage.free.explore.Gender;
import com.galmelin.instamessage.free.profile.upload.ElementType;
import com.galmelin.instamessage.free.profile.upload.ProfileElementManager;
import com.tormerio.account.api.SessionState;
import com.tormerio.account.type.AccountType;
import com.tormerio.instagram.api.AuthManager;
import com.tormerio.util.NetworkUtils;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import config.AppConfig;

public class AccountManager {
    /**
     * Held in memory only; when it is empty, getDeviceToken fills it from the package-named
     * preference file through loadDeviceToken.
     */
    private static String deviceToken;

    /**
     * Null until saveProfile or a logged-in getProfile fills it, and reset to null by logout;
     * volatile so other threads see the newest reference.
     */
    private static volatile UserProfile currentProfile;

    //===============   api login config preferences =======
    public static SharedPreferences getLoginPreferences() {
        // User-independent file holding credits, friends count, the explore filter and the shared
        // half of the profile; logout clears all of it.
        return MainApplication.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static void setCredits(int loginCredits) {
        // Writes and posts CREDITS_CHANGED only when the value differs from the stored one
        // (default 0), so setting 0 on a fresh install posts nothing.
        if (getCredits() != loginCredits) {
            getLoginPreferences().edit().putInt("loginCredits", loginCredits).commit();
            MainApplication.eventBus.postWithData("CREDITS_CHANGED", loginCredits);
        }
    }

    public static void saveProfile(UserProfile profile) {
        saveProfile(profile, true);
    }

    public static void saveProfile(UserProfile profile, boolean broadcastEvent) {
        // The cache is replaced first and every write below reads from it, so a null profile
        // throws at the first field access.
        currentProfile = profile;

        SharedPreferences globalPrefs = getLoginPreferences();
        if (globalPrefs != null) {
            SharedPreferences.Editor editor = globalPrefs.edit();
            editor.putString("loginUserName", currentProfile.attributes.username);
            editor.putString("loginFullName", currentProfile.attributes.firstName);
            editor.putString("loginProfilePicture", currentProfile.attributes.profilePicture);
            // The editor's puts are not applied until commit, so this read still sees the old
            // audio URL; when it differs from the new one, the cached element for the old URL is
            // cleared.
            String oldAudioUrl = globalPrefs.getString("loginProfileAudioS3Url", "");
            if (!TextUtils.equals(oldAudioUrl, currentProfile.audioSignatureUrl))
                ProfileElementManager.getInstance().clearElement(ElementType.AUDIO_SIGN, oldAudioUrl);
            String oldCoverUrl = globalPrefs.getString("loginProfileCoverS3Url", "");
            // Same old-versus-new comparison for the cover URL, clearing the cached cover element
            // that belongs to the previous URL.
            if (!TextUtils.equals(oldCoverUrl, currentProfile.attributes.cover))
                ProfileElementManager.getInstance().clearElement(ElementType.COVER_IMAGE, oldCoverUrl);
            editor.putString("loginProfileAudioS3Url", currentProfile.audioSignatureUrl);
            editor.putFloat("loginProfileAudioLength", currentProfile.audioLength);
            editor.putString("loginProfileCoverS3Url", currentProfile.attributes.cover);
            editor.putInt("loginProfileBadge", currentProfile.profileBadge);
            editor.putLong("loginPAExpires", currentProfile.paExpires);
            editor.putInt("loginMediaCount", currentProfile.mediaCount);
            editor.putInt("loginFollowsCount", currentProfile.follows);
            editor.putInt("loginFollowedCount", currentProfile.followedBy);
            editor.putInt("loginPrivacy", currentProfile.privacy);
            // Bio is written only when present, so a null display bio keeps whatever bio was
            // stored before.
            if (currentProfile.getDisplayBio() != null)
                editor.putString("bio", currentProfile.getDisplayBio());
            editor.commit();
        }

        // Per-user file keyed by getInstagramId; the cover goes here as coverRemote as well as
        // into the shared file, and getProfile reads this copy last.
        SharedPreferences userPrefs = getProfilePreferences();
        if (userPrefs != null) {
            SharedPreferences.Editor editor = userPrefs.edit();
            editor.putString("sign", currentProfile.attributes.sign);
            editor.putString("gender", currentProfile.attributes.gender);
            editor.putString("dobSec", currentProfile.attributes.dob);
            editor.putString("hobby", currentProfile.attributes.hobby);
            editor.putString("coverRemote", currentProfile.attributes.cover);
            // A null city removes the key, so a later rebuild does not load a stale city.
            if (currentProfile.cityJson != null) {
                editor.putString("city", currentProfile.cityJson.toString());
            } else {
                editor.remove("city");
            }
            editor.commit();
        }

        if (broadcastEvent)
            MainApplication.eventBus.postWithData("LOGIN_USER_PROFILE_FINISHED", null);
    }

    public static void setExploreFilterGender(Gender gender) {
        getLoginPreferences().edit().putString("exploreFilterGenderEnum", gender.code).commit();
    }

    /**
     * A repeated token is ignored. On change, the token is kept in memory only, and it is pushed
     * with uid, session id and package name to HSIMDataEngine only while getInstagramId returns a
     * non-empty id, which needs a valid session.
     */
    public static void setDeviceToken(String devToken) {
        if (!TextUtils.equals(deviceToken, devToken)) {
            deviceToken = devToken;
            Logger.log("deviceToken", "setdeviceToken: " + deviceToken);
            String uid = getInstagramId();
            if (!TextUtils.isEmpty(uid)) {
                HSIMDataEngine.setUidTokenSessionBundle(uid, deviceToken, getSessionAccessToken(), MainApplication.getInstance().getPackageName());
            }
        }
    }

    public static SharedPreferences getDevicePreferences() {
        return MainApplication.getInstance().getSharedPreferences("deviceconfig", Context.MODE_PRIVATE);
    }

    public static void setFriendsCount(int FriendsNum) {
        getLoginPreferences().edit().putInt("FriendsCount", FriendsNum).commit();
    }

    //===============   FlurryReporter state =======
    private static void saveDeviceTokenFlurryState(String state) {
        SharedPreferences globalPrefs = getDevicePreferences();
        globalPrefs.edit().putString("DeviceTokenStateForFlurry", state).commit();
    }

    //===============   getDeviceToken =============
    public static String getDeviceToken() {
        // Falls back to the stored token only when the memory copy is empty; an empty result still
        // goes through the reporting below.
        if (TextUtils.isEmpty(deviceToken)) {
            deviceToken = loadDeviceToken();
        }
        //在有错误原因的的时候，打点。一共出现了三种情况：
        //  1. 从来没获取过Token --> get_fail
        //  2. 从来都获取成功了Token -->get_success
        //  3. 从获取失败转变为了成功获取 -->get_fail_to_success

        //我们通过flurry的state来判断起初状态是成功还是失败
        if (TextUtils.isEmpty(deviceToken)) {
            // Only an empty state logs here, so once Get_Device_Token_Failed is stored, later
            // calls that still find no token log nothing more.
            if (TextUtils.isEmpty(AccountManager.getDeviceTokenFlurryState())) {
                //之前没有上传失败过 且现在仍然失败了
                //上传一次打点
                Map<String, String> params = new HashMap<String, String>();
                params.put("Country", Locale.getDefault().getCountry());
                params.put("IsBlocked", String.valueOf(NetworkUtils.isFacebookBlocked()));
                FlurryReporter.logEvent("Get_Device_Token_Failed", params);
                //同时更改flurry那边的上传状态
                AccountManager.saveDeviceTokenFlurryState("Get_Device_Token_Failed");
            }
        } else {
            // Once the state is Get_Device_Token_Succeed or Get_Device_Token_Failed_to_Succeed,
            // neither branch matches, so no further token event is logged, even if the token later
            // goes missing.
            if (TextUtils.isEmpty(AccountManager.getDeviceTokenFlurryState())) {
                //之前没有上传失败过 且成功了
                Map<String, String> params = new HashMap<String, String>();
                params.put("Country", Locale.getDefault().getCountry());
                params.put("IsBlocked", String.valueOf(NetworkUtils.isFacebookBlocked()));
                FlurryReporter.logEvent("Get_Device_Token_Succeed", params);
                AccountManager.saveDeviceTokenFlurryState("Get_Device_Token_Succeed");
            } else if (TextUtils.equals(AccountManager.getDeviceTokenFlurryState(), "Get_Device_Token_Failed")) {
                //之前失败了 且现在成功了
                Map<String, String> params = new HashMap<String, String>();
                params.put("Country", Locale.getDefault().getCountry());
                params.put("IsBlocked", String.valueOf(NetworkUtils.isFacebookBlocked()));
                FlurryReporter.logEvent("Get_Device_Token_Failed_to_Succeed", params);
                AccountManager.saveDeviceTokenFlurryState("Get_Device_Token_Failed_to_Succeed");
            }

        }

        return deviceToken;
    }

    //===============   api user preferences =======
    @Deprecated
    public static SharedPreferences getProfilePreferences() {
        // The file name is the Instagram sub-account id, so the file read or written changes with
        // the logged-in account.
        return MainApplication.getInstance().getSharedPreferences(AccountManager.getInstagramId(), Context.MODE_PRIVATE);
    }

    public static UserProfile getProfile() {
        // Only the outer null check is outside the lock. A rebuild needs a non-empty Instagram id,
        // so while logged out the cache stays null and null is returned.
        if (currentProfile == null) {
            synchronized (AccountManager.class) {
                UserProfile newProfile = new UserProfile();
                newProfile.isFriend = true;

                SharedPreferences globalPrefs = AccountManager.getLoginPreferences();
                newProfile.attributes.uid = AccountManager.getInstagramId();
                if (!TextUtils.isEmpty(newProfile.attributes.uid)) {
                    // mid comes from the live session rather than from preferences, and is empty
                    // if the lookup throws.
                    newProfile.attributes.mid = AccountManager.getSessionUid();
                    newProfile.attributes.username = globalPrefs.getString("loginUserName", "");
                    newProfile.attributes.firstName = globalPrefs.getString("loginFullName", "");
                    newProfile.attributes.profilePicture = globalPrefs.getString("loginProfilePicture", "");
                    newProfile.profileBadge = globalPrefs.getInt("loginProfileBadge", 0);
                    newProfile.paExpires = globalPrefs.getLong("loginPAExpires", 0);
                    newProfile.audioLength = globalPrefs.getFloat("loginProfileAudioLength", 0);
                    newProfile.audioSignatureUrl = globalPrefs.getString("loginProfileAudioS3Url", "");
                    newProfile.attributes.cover = globalPrefs.getString("loginProfileCoverS3Url", "");
                    // Counts and privacy default to -1 when never saved, which tells an unknown
                    // value apart from a stored zero.
                    newProfile.mediaCount = globalPrefs.getInt("loginMediaCount", -1);
                    newProfile.follows = globalPrefs.getInt("loginFollowsCount", -1);
                    newProfile.followedBy = globalPrefs.getInt("loginFollowedCount", -1);
                    newProfile.privacy = globalPrefs.getInt("loginPrivacy", -1);
                    newProfile.attributes.bio = globalPrefs.getString("bio", null);

                    SharedPreferences userPrefs = getProfilePreferences();
                    if (userPrefs != null) {
                        newProfile.attributes.sign = userPrefs.getString("sign", "");
                        newProfile.attributes.gender = userPrefs.getString("gender", "");
                        newProfile.attributes.dob = userPrefs.getString("dobSec", "");
                        newProfile.attributes.hobby = userPrefs.getString("hobby", "");
                        // Replaces the cover read from the shared file just above with the
                        // per-user copy; saveProfile writes the same value to both.
                        newProfile.attributes.cover = userPrefs.getString("coverRemote", "");
                        try {
                            // A missing or malformed city makes the JSONObject constructor throw;
                            // the exception is swallowed and cityJson is left unset.
                            newProfile.cityJson = new JSONObject(userPrefs.getString("city", ""));
                        } catch (Exception ignored) {

                        }
                    }
                    currentProfile = newProfile;
                }
            }
        }

        // Runs on every call, not only after a rebuild, and replaces the cache with whatever
        // applyToProfileInfo returns.
        if (currentProfile != null && ProfileElementManager.getInstance() != null)
            currentProfile = ProfileElementManager.getInstance().applyToProfileInfo(currentProfile);
        return currentProfile;
    }

    public static boolean isProfileComplete() {
        // Reads the cache directly, not through getProfile, so it relies on the cache already
        // being filled. Complete means sign, hobby, display bio, dob, gender and either a local or
        // a remote cover are all non-empty.
        SharedPreferences pref = getProfilePreferences();
        String coverLocal = pref.getString("coverLocal", "");
        return !TextUtils.isEmpty(currentProfile.attributes.sign) &&
                !TextUtils.isEmpty(currentProfile.attributes.hobby) &&
                !TextUtils.isEmpty(currentProfile.getDisplayBio()) &&
                (!TextUtils.isEmpty(coverLocal) || !TextUtils.isEmpty(currentProfile.attributes.cover)) &&
                !TextUtils.isEmpty(currentProfile.attributes.dob) &&
                !TextUtils.isEmpty(currentProfile.attributes.gender);
    }

    public static boolean isLoggedIn() {
        // True only when the account session state is VALID; every other state counts as logged
        // out.
        boolean b = com.tormerio.account.api.AccountManager.getDefaultInstance().getSessionState() == SessionState.VALID;
        return b;
    }

    public static void logout() {
        // Clears the per-user file, drops the cache and clears the shared file. The account
        // session itself is not ended here, and the next getProfile rebuilds from the emptied
        // files.
        AccountManager.getProfilePreferences().edit().clear().commit();
        currentProfile = null;
        getLoginPreferences().edit().clear().commit();

    }

    public static Gender getExploreFilterGender() {
        // Falls back to code "a" when no filter has been stored.
        return Gender.fromCode(getLoginPreferences().getString("exploreFilterGenderEnum", "a"));
    }

    public static int getCredits() {
        return getLoginPreferences().getInt("loginCredits", 0);
    }

    public static String getSessionUid() {
        // Returns the session's mid, or an empty string if the account lookup throws.
        String uid = "";
        try {
            uid = com.tormerio.account.api.AccountManager.getDefaultInstance().getAccountInfo().getMid();
        } catch (Exception ignored) {
        }
        return uid;
    }

    // 如果未登陆返回空字符串
    public static String getCurrentUid() {
        // Same lookup as getInstagramId: the INSTAGRAM sub-account's sid when logged in, otherwise
        // empty; any exception also gives empty.
        String uid = "";
        try {
            boolean isLogin = isLoggedIn();
            if (isLogin) {
                uid = com.tormerio.account.api.AccountManager.getDefaultInstance().getAccountInfo().getSubAccount(AccountType.INSTAGRAM).getSid();
            }
        } catch (Exception ignored) {
        }
        return uid;
    }

    public static String getInstagramId() {
        // This id names the per-user preference file, gates the profile rebuild in getProfile and
        // gates the token push in setDeviceToken.
        String uid = "";
        try {
            boolean isLogin = isLoggedIn();
            if (isLogin) {
                uid = com.tormerio.account.api.AccountManager.getDefaultInstance().getAccountInfo().getSubAccount(AccountType.INSTAGRAM).getSid();
            }
        } catch (Exception ignored) {
        }
        return uid;
    }

    public static String getSessionAccessToken() {
        // Session id from account info; on failure the stack trace is printed and an empty string
        // is returned.
        String accessToken = "";
        try {
            accessToken = com.tormerio.account.api.AccountManager.getDefaultInstance().getAccountInfo().getSessionId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accessToken;
    }

    public static long getServerTime() {
        // Starts with the device clock and keeps that value only if getUpdateTime throws.
        long time = System.currentTimeMillis();
        try {
            time = com.tormerio.account.api.AccountManager.getDefaultInstance().getUpdateTime();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return time;
    }

    public static String getUserId() {
        String userId = "";
        try {
            // Every call made while an override is set runs logout again, wiping both preference
            // files and the cache each time.
            userId = AuthManager.getInstance().getSessionToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // a configured override id replaces the session one and clears the stored login
        if (!TextUtils.isEmpty(AppConfig.overrideUserId)) {
            logout();
            userId = AppConfig.overrideUserId;
        }

        return userId;
    }

    public static int getFriendsCount() {
        // -1 until setFriendsCount has stored a value.
        return getLoginPreferences().getInt("FriendsCount", -1);
    }

    private static String loadDeviceToken() {
        MainApplication globalContext = MainApplication.getInstance();
        // Reads a file named after the package, not the config or deviceconfig files; nothing in
        // this class writes Android_token.
        SharedPreferences tokenpref = globalContext.getSharedPreferences(globalContext.getPackageName(), Context.MODE_PRIVATE);
        String result = tokenpref.getString("Android_token", "");
        Logger.log("deviceToken", "loaddeviceToken: " + result);
        return result;
    }

    private static String getDeviceTokenFlurryState() {
        SharedPreferences pref = AccountManager.getDevicePreferences();
        // An empty string means no device-token event has been logged yet on this device.
        return pref.getString("DeviceTokenStateForFlurry", "");
    }

}
