/*
 * Connects the app to the account library's Instagram sign-in and turns library results into app
 * event-bus posts. A single, eagerly created instance registers a global event listener and two
 * action data handlers. One handler keeps the assets reply in baseJson. The other turns the
 * profile reply into userProfile through jsonToMap, buildAttributeJson and the attributeTypes
 * whitelist. On sign-in or validation success, buildEventJson folds assets, profile and account
 * ids into one JSON object posted on MainApplication.eventBus, while failures, logouts and
 * kick-outs post their own event names. The validating flag keeps startValidate from starting
 * again until a validate result or setAuthCode clears it, and connection errors from the bus call
 * startValidate.
 */
package com.galmelin.instamessage.free.account2;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ZALLANEX.DataEngine.HSIMDataEngine;
import com.galmelin.instamessage.free.account.UserSyncManager;
import com.tormerio.account.api.AccountAction;
import com.tormerio.account.api.AccountBase;
import com.tormerio.account.api.AccountEvent;
import com.tormerio.account.api.AccountEventListener;
import com.tormerio.account.api.AccountEventType;
import com.tormerio.account.api.ActionDataHandler;
import com.tormerio.account.api.SubAccountBase;
import com.tormerio.account.type.AccountProvider;
import com.tormerio.account.type.AccountType;
import com.tormerio.account.type.InstagramAccount;
import com.tormerio.instagram.api.AuthManager;
import com.tormerio.util.Logger;
import com.tormerio.profile.UserProfile;
import com.eltevia.events.MainApplication;
import com.eltevia.network.ErrorResponse;
import com.eltevia.network.ErrorType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {

    /**
     * Created when the class is initialized, so the constructor's registrations have already run
     * by the time getInstance first returns.
     */
    private static AccountManager instance = new AccountManager();

    /**
     * Last "assets" reply stored by ActionDataHandlerImpl; mergeAssetJson reads its "basic" array,
     * and while it is null the asset fields are left out of event JSON.
     */
    JSONObject baseJson = null;

    /**
     * Maps each allowed attribute name to one of "text", "integer", "long" or "double"; filled by
     * initAttributeTypes, and buildAttributeJson drops any name not in it.
     */
    private HashMap attributeTypes;

    /**
     * Rebuilt by AuthResultHandler from each "profile" reply; while it is null, mergeProfileJson
     * and mergeAccountJson add nothing to event JSON.
     */
    UserProfile userProfile = null;

    /**
     * Set by startValidate and reset by onValidateSucceeded, onValidateFail and setAuthCode; while
     * true, further startValidate calls do nothing.
     */
    private boolean validating = false;

    /**
     * Registered as the library's global listener by the constructor and routes events by type to
     * the methods below.
     */
    private final AccountEventListener accountListener = new AccountEventListenerImpl(this);

    /**
     * Data handler for the "assets" part of SIGNIN and VALIDATE; it writes baseJson.
     */
    private final ActionDataHandler accountEventListener = new ActionDataHandlerImpl(this);

    /**
     * Data handler for the "profile" part of SIGNIN and VALIDATE; it writes userProfile.
     */
    private final ActionDataHandler authResultListener = new AuthResultHandler(this);

    public static final AccountManager getInstance() {
        return AccountManager.instance;
    }

    /**
     * Hooks this instance into the account library and the app event bus: both data handlers are
     * set for SIGNIN and for VALIDATE, the attribute whitelist is filled, and
     * APP_CONNECTION_EXCEPTION posts go to ConnectionExceptionListener, which can start
     * validation.
     */
    private AccountManager() {
        com.tormerio.account.api.AccountManager.getDefaultInstance().addGlobalListener(this.accountListener);
        com.tormerio.account.api.AccountManager.getDefaultInstance().setActionHandler(AccountAction.SIGNIN,
                                                                                      this.authResultListener);
        com.tormerio.account.api.AccountManager.getDefaultInstance().setActionHandler(AccountAction.VALIDATE,
                                                                                      this.authResultListener);
        com.tormerio.account.api.AccountManager.getDefaultInstance().setActionHandler(AccountAction.SIGNIN,
                                                                                      this.accountEventListener);
        com.tormerio.account.api.AccountManager.getDefaultInstance().setActionHandler(AccountAction.VALIDATE,
                                                                                      this.accountEventListener);

        this.initAttributeTypes();
        MainApplication.eventBus.register(this, "APP_CONNECTION_EXCEPTION", new ConnectionExceptionListener(this));
    }

    /**
     * Copies each top-level key into a HashMap, turning JSON null into Java null so
     * buildAttributeJson later writes JSONObject.NULL back; nested objects and arrays are kept as
     * they are. A null jsonData throws inside the try and yields null, not an empty map. Example:
     * {"fl_nm":"Ann","cvr":null} gives {fl_nm=Ann, cvr=null}.
     */
    private HashMap jsonToMap(JSONObject jsonData) {
        Iterator<String> keysItr;
        HashMap map = null;
        try {
            keysItr = jsonData.keys();
            map = new HashMap();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                Object value = jsonData.isNull(key) ? null : jsonData.opt(key);
                map.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            map = null;
        }
        return map;
    }

    /**
     * Builds the UserProfile input from the map: "mid" first, then each whitelisted attribute
     * after checking its value against the declared type. Unknown names are logged and skipped. A
     * type mismatch or a null map throws, and rethrow passes it on unchecked, so no partial JSON
     * is ever returned. Example: localId "m1" with {fl_nm=Ann, brth_v=Date(1000), foo=1} gives
     * {"mid":"m1","fl_nm":"Ann","brth_v":1000}.
     */
    private JSONObject buildAttributeJson(String localId, HashMap attributes) {
        JSONObject attributeJson = null;
        try {
            attributeJson = new JSONObject();
            // "mid" is itself whitelisted as text, so a "mid" entry in the map replaces localId
            // when the loop reaches it.
            attributeJson.put("mid", localId);

            for (Object name1 : attributes.keySet()) {
                String name = (String) name1;
                if (!this.attributeTypes.keySet().contains(name)) {
                    Logger.log("Unsupported attribute: " + name);
                    continue;
                }

                String type = (String) this.attributeTypes.get(name);
                Object value = attributes.get(name);

                // Null values skip the type check and are written as JSONObject.NULL, so the key
                // stays present with an explicit null.
                if (value == null) {
                    attributeJson.put(name, JSONObject.NULL);
                    continue;
                }
                // check type
                if (type.equals("text")) {
                    if (!(value instanceof String)) {
                        throw new Exception(String.format("The value for column %s should be String type", name));
                    }
                } else if (type.equals("integer")) {
                    if (!(value instanceof Number)) {
                        throw new Exception(String.format("The value for column %s should be Number type", name));
                    }
                } else if (type.equals("long")) {
                    if (!(value instanceof Number) && !(value instanceof Date)) {
                        throw new Exception(String.format("The value for column %s should be Number or Date type", name));
                    }
                } else if (type.equals("double")) {
                    if (!(value instanceof Number)) {
                        throw new Exception(String.format("The value for column %s should be Number type", name));
                    }
                }

                // Storage goes by runtime class, not declared type: a Long that passed an
                // "integer" check is stored as a long.
                if (value instanceof Integer) {
                    attributeJson.put(name, ((Integer) value).intValue());
                } else if (value instanceof Double) {
                    attributeJson.put(name, ((Double) value).doubleValue());
                } else if (value instanceof String) {
                    attributeJson.put(name, (String) value);
                } else if (value instanceof Long) {
                    attributeJson.put(name, ((Long) value).longValue());
                } else if (value instanceof Date) {
                    attributeJson.put(name, ((Date) value).getTime());
                }
            }
        } catch (Throwable throwable) {
            // The checked Exception from a type mismatch leaves here without a throws clause;
            // AuthResultHandler catches it and keeps its old profile.
            throw rethrow(throwable);
        }
        return attributeJson;
    }

    /**
     * Writes non-empty userProfile fields into destJsonObject, or a new object when it is null,
     * under the event JSON's key names. Each field has its own try, so a getter that throws skips
     * only that key. On SIGNIN_SUCCEEDED a nested "user" object with the Instagram sid as "uid"
     * and the full name is added too. A null profile returns the object unchanged.
     */
    private JSONObject mergeProfileJson(JSONObject destJsonObject, UserProfile userProfile,
                                        AccountEventType accountEventType) {
        JSONObject profileJsonObject = null;
        if (destJsonObject == null)
            profileJsonObject = new JSONObject();
        else
            profileJsonObject = destJsonObject;

        if (userProfile != null) {
            SubAccountBase socialAccount = com.tormerio.account.api.AccountManager.getDefaultInstance()
                    .getAccountInfo().getSubAccount(AccountType.INSTAGRAM);
            try {
                JSONObject userJsonObject = null;
                if (accountEventType == AccountEventType.SIGNIN_SUCCEEDED) {
                    userJsonObject = new JSONObject();
                    // The sid comes from the Instagram sub-account fetched above; an empty sid
                    // leaves "uid" out of the nested object.
                    if (!TextUtils.isEmpty(socialAccount.getSid()))
                        this.putJsonValue(userJsonObject, "uid", socialAccount.getSid());
                    if (!TextUtils.isEmpty(userProfile.getFullName()))
                        this.putJsonValue(userJsonObject, "f_name",
                                userProfile.getFullName());
                    profileJsonObject.putOpt("user", userJsonObject);
                }
                // Empty strings are skipped, so a key already in the destination keeps its value
                // rather than being blanked.
                if (!TextUtils.isEmpty(userProfile.getFullName())) {
                    this.putJsonValue(profileJsonObject, "f_name", userProfile.getFullName());
                }
                try {
                    if (!TextUtils.isEmpty(userProfile.getUserName())) {
                        this.putJsonValue(profileJsonObject, "username", userProfile.getUserName());
                    }
                } catch (Exception e) {
                }
                try {
                    if (!TextUtils.isEmpty(userProfile.getPortrait())) {
                        this.putJsonValue(profileJsonObject, "profile_picture", userProfile.getPortrait());
                    }
                } catch (Exception e) {
                }
                try {
                    if (!TextUtils.isEmpty(userProfile.getSignature())) {
                        this.putJsonValue(profileJsonObject, "sign", userProfile.getSignature());
                    }
                } catch (Exception e) {
                }
                try {
                    // Only FEMALE and MALE map to "f" and "m"; any other value leaves gender empty
                    // and no "gender" key is written.
                    String gender = "";
                    switch (userProfile.getReliableGender()) {
                        case FEMALE:
                            gender = "f";
                            break;
                        case MALE:
                            gender = "m";
                            break;

                        default:
                            break;
                    }
                    if (!TextUtils.isEmpty(gender)) {
                        this.putJsonValue(profileJsonObject, "gender", gender);
                    }
                } catch (Exception e) {
                }
                try {
                    // The birthday goes out as a string of epoch milliseconds: a date 86400000 ms
                    // after the epoch becomes "86400000".
                    if (userProfile.getReliableBirthday() != null) {
                        this.putJsonValue(profileJsonObject, "dob",
                                String.valueOf(userProfile.getReliableBirthday().getTime()));
                    }
                } catch (Exception e) {
                }
                try {
                    if (!TextUtils.isEmpty(userProfile.getInterests())) {
                        this.putJsonValue(profileJsonObject, "hobby", userProfile.getInterests());
                    }
                } catch (Exception e) {
                }
                try {
                    if (!TextUtils.isEmpty(userProfile.getAboutMe())) {
                        this.putJsonValue(profileJsonObject, "bio", userProfile.getAboutMe());
                    }
                } catch (Exception e) {
                }
                try {
                    if (!TextUtils.isEmpty(userProfile.getCoverPhoto())) {
                        this.putJsonValue(profileJsonObject, "cover", userProfile.getCoverPhoto());
                    }
                } catch (Exception e) {
                }
                try {
                    if (!TextUtils.isEmpty(userProfile.getVoiceIntro())) {
                        this.putJsonValue(profileJsonObject, "audio_signature_url", userProfile.getVoiceIntro());
                    }
                } catch (Exception e) {
                }
                try {
                    // A zero or negative duration leaves "audio_length" out.
                    if (userProfile.getVoiceDuration() > 0d) {
                        this.putJsonValue(profileJsonObject, "audio_length", userProfile.getVoiceDuration());
                    }
                } catch (Exception e) {
                }
            } catch (JSONException e1) {
                Logger.log("mergeProfileHSUserProfile err: " + e1.getMessage());
            }
        }

        return profileJsonObject;
    }

    /**
     * Removes any old value before putOpt, so a null value leaves the key absent instead of
     * keeping the old one; a JSONException from putOpt is printed and ignored, and the same object
     * is returned.
     */
    private JSONObject putJsonValue(JSONObject jsonObject, String key, Object value) {
        if (jsonObject.has(key)) {
            jsonObject.remove(key);
        }
        try {
            jsonObject.putOpt(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Fills one fresh object in three passes: asset fields from baseJson, profile fields from
     * userProfile, then account ids. The key sets of the passes do not overlap, so their order
     * does not change any value. The result reflects whatever baseJson and userProfile the data
     * handlers last stored.
     */
    private JSONObject buildEventJson(AccountEvent event) {
        JSONObject eventSuccessJson;
        JSONObject assetJson = this.mergeAssetJson(new JSONObject(), this.baseJson);
        JSONObject profileJson = this.mergeProfileJson(assetJson, this.userProfile, event.getType());
        eventSuccessJson = this.mergeAccountJson(profileJson, event);
        return eventSuccessJson;
    }

    /**
     * Only when userProfile is set, adds "mainAccount" with the main mid and a one-element
     * "subAccounts" array for the Instagram sub-account, whose "social_type" is its account type's
     * toString. On SIGNIN_SUCCEEDED with a true "is_firsttime_signup" flag it adds that key as the
     * string "1". Example: mid "m1" and sid "s9" give "mainAccount":{"mid":"m1"} and "3rdId":"s9"
     * inside the array.
     */
    private JSONObject mergeAccountJson(JSONObject jsonObject, AccountEvent event) {
        JSONObject accountJson = null;
        if (jsonObject == null)
            accountJson = new JSONObject();
        else
            accountJson = jsonObject;
        if (userProfile != null) {
            try {
                AccountBase accountBase = com.tormerio.account.api.AccountManager.getDefaultInstance().getAccountInfo();
                SubAccountBase subAccount = accountBase.getSubAccount(AccountType.INSTAGRAM);
                if (event.getType() == AccountEventType.SIGNIN_SUCCEEDED) {
                    HashMap data = (HashMap) event.getInfo();
                    if (data != null) {
                        try {
                            // A missing flag unboxes null and a non-Boolean fails the cast; both
                            // are caught, so the key is simply left out.
                            boolean first = (boolean) data.get("is_firsttime_signup");
                            Logger.log("event.isFirstSignIn:" + first);
                            if (first)
                                accountJson.putOpt("is_firsttime_signup", "1");
                        } catch (Exception e1) {

                        }
                    }
                }

                JSONObject mainJsonObj = new JSONObject();
                mainJsonObj.putOpt("mid", accountBase.getMid());
                accountJson.putOpt("mainAccount", mainJsonObj);

                JSONArray jsonArr = new JSONArray();
                JSONObject subJsonObj = new JSONObject();
                subJsonObj.putOpt("social_type", subAccount.getAccountType().toString());
                subJsonObj.putOpt("3rdId", subAccount.getSid());
                jsonArr.put(subJsonObj);
                accountJson.putOpt("subAccounts", jsonArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.log("mergeAccountJson result:" + accountJson);

        }

        return accountJson;
    }

    /**
     * Scans the assets reply's "basic" array: a "pa" entry with "expire" gives "pa_expires", and a
     * "credits" entry gives "credits" from its "amount", which putOpt skips when absent. A
     * non-object element throws JSONException, which stops the scan and is logged, keeping fields
     * already added. Example: {"basic":[{"name":"pa","expire":30},{"name":"credits","amount":5}]}
     * gives {"pa_expires":30,"credits":5}.
     */
    private JSONObject mergeAssetJson(JSONObject jsonObject, JSONObject assetsJson) {
        JSONObject resultJson = null;
        if (jsonObject == null)
            resultJson = new JSONObject();
        else
            resultJson = jsonObject;

        if (assetsJson != null) {
            SubAccountBase account = com.tormerio.account.api.AccountManager.getDefaultInstance().getAccountInfo()
                    .getSubAccount(AccountType.INSTAGRAM);

            try {
                JSONArray array = assetsJson.optJSONArray("basic");
                for (int idx = 0; array != null && idx < array.length(); idx++) {
                    JSONObject obj = array.getJSONObject(idx);
                    if ("pa".equals(obj.opt("name"))) {
                        if (obj.has("expire")) {
                            resultJson.putOpt("pa_expires", obj.opt("expire"));
                        }
                    }
                    if ("credits".equals(obj.opt("name"))) {
                        resultJson.putOpt("credits", obj.opt("amount"));
                    }
                }

            } catch (JSONException e) {
                Logger.log("mergeAssetJson err: " + e.getMessage());
            }
            Logger.log("return json:" + resultJson);
        }

        return resultJson;
    }

    /**
     * Completes a sign-in from the event's "auth_info" access token. An empty or unreadable token
     * posts the failure event, signs out of the account library and stops before any login or sync.
     */
    private void handleSignIn(AccountEvent event) {
        SubAccountBase currentAccountInfo = com.tormerio.account.api.AccountManager.getDefaultInstance()
                .getAccountInfo().getSubAccount(AccountType.INSTAGRAM);
        String accessToken = "";
        try {
            // A null info map, a missing "auth_info" or one that is not a JSONObject throws here;
            // it is logged and the token stays empty, which sends the flow into the failure
            // branch.
            JSONObject authInfo = (JSONObject) event.getInfo().get("auth_info");
            accessToken = authInfo.optString("access_token");
            Logger.log("accessToken:" + (TextUtils.isEmpty(accessToken) ? "" : "<hidden>"));
        } catch (Exception e) {
            Logger.log("err:" + e.getMessage());
        }

        if (TextUtils.isEmpty(accessToken)) {
            this.onSignInFail();
            this.logout();
            return;
        }

        // Credentials and the session bundle are set before the sync and before the success post.
        AuthManager.getInstance().loginWithCredentials(currentAccountInfo.getSid(), accessToken);
        // The session bundle combines the Instagram sid, the device and session tokens from the
        // older account manager and the app's package name.
        HSIMDataEngine.setUidTokenSessionBundle(currentAccountInfo.getSid(),
                                                com.galmelin.instamessage.free.account.AccountManager.getDeviceToken(),
                                                com.galmelin.instamessage.free.account.AccountManager.getSessionAccessToken(),
                                                MainApplication.getInstance().getPackageName());
        Logger.log("getUserName:" + currentAccountInfo.getUserName() + " getUserName:" + currentAccountInfo.getFullName() + " getSID:" + currentAccountInfo.getSid());
        Logger.log("getDeviceToken:" + (com.galmelin.instamessage.free.account.AccountManager.getDeviceToken() == null ? "null" : "<hidden>"));
        Logger.log("getIGMAccessToken:" + (com.galmelin.instamessage.free.account.AccountManager.getUserId() == null ? "null" : "<hidden>"));
        Logger.log("getSessionID:" + (com.galmelin.instamessage.free.account.AccountManager.getSessionAccessToken() == null ? "null" : "<hidden>"));
        Logger.log("getServerTime:" + com.galmelin.instamessage.free.account.AccountManager.getServerTime());
        // The event JSON is built before the user sync calls, from the baseJson and userProfile
        // held at this point.
        JSONObject eventSuccessJson = this.buildEventJson(event);
        UserSyncManager.getInstance().refreshUserInfo();
        UserSyncManager.getInstance().checkUserStatus();
        // Success is posted to the app bus first; sendSignInResult then hands a summary of the
        // same event to UserSyncManager.
        MainApplication.eventBus.postWithData("LIB_ACCOUNT_SIGNIN_SUCCESS", eventSuccessJson);
        this.sendSignInResult(event);
    }

    /**
     * Runs on VALIDATE_SUCCEEDED. Clears validating before building the JSON so a later connection
     * error can start a new validation, then posts the sign-in style payload under
     * LIB_ACCOUNT_VALIDATE_SUCCESS. Because the event type is not SIGNIN_SUCCEEDED, the nested
     * "user" object and the first-signup flag are left out. The thread and masked token logs are
     * diagnostic only.
     */
    final void onValidateSucceeded(AccountEvent event) {
        Looper looper = Looper.getMainLooper();
        Thread thread = Thread.currentThread();
        boolean isThisThisMainLooper = (thread == looper.getThread());
        String name = thread.getName();
        Logger.log("Thread:" + name + " = Main Looper ? " + isThisThisMainLooper);
        Logger.log("getDeviceToken:" + (com.galmelin.instamessage.free.account.AccountManager.getDeviceToken() == null ? "null" : "<hidden>"));
        Logger.log("getIGMAccessToken:" + (com.galmelin.instamessage.free.account.AccountManager.getUserId() == null ? "null" : "<hidden>"));
        Logger.log("getSessionID:" + (com.galmelin.instamessage.free.account.AccountManager.getSessionAccessToken() == null ? "null" : "<hidden>"));
        Logger.log("getServerTime:" + com.galmelin.instamessage.free.account.AccountManager.getServerTime());
        this.validating = false;
        JSONObject eventSuccessJson = this.buildEventJson(event);
        MainApplication.eventBus.postWithData("LIB_ACCOUNT_VALIDATE_SUCCESS", eventSuccessJson);
    }

    /**
     * Maps a kick-out event to an AccountErrorType and always posts it. Exception text other than
     * "SessionError" gives Unknown_1002; "SessionError" gives SessionError_1002 unless
     * "session_info" names one of five known statuses. Example: "SessionError" with session_info
     * "AccountFreeze" gives AccountFreeze_1006, while with "Other" it stays SessionError_1002.
     */
    final void handleSessionError(AccountEvent event) {
        AccountErrorType accountErrorType = AccountErrorType.Unknown_1002;
        if (TextUtils.equals(event.getException(), "SessionError")) {
            accountErrorType = AccountErrorType.SessionError_1002;

            HashMap data = (HashMap) event.getInfo();
            if (data != null) {
                try {
                    if (data.containsKey("session_info")) {
                        // A null "session_info" value throws on toString, is caught and keeps
                        // SessionError_1002.
                        String status = data.get("session_info").toString();
                        if (TextUtils.equals("MainAccountNotFound", status)) {
                            accountErrorType = AccountErrorType.MainAccountNotFound_1001;
                        } else if (TextUtils.equals("AccountDeactive", status)) {
                            accountErrorType = AccountErrorType.AccountDeactive_1001;
                        } else if (TextUtils.equals("AccountFreeze", status)) {
                            accountErrorType = AccountErrorType.AccountFreeze_1006;
                        } else if (TextUtils.equals("HasLogout", status)) {
                            accountErrorType = AccountErrorType.HasLogout_1001;
                        } else if (TextUtils.equals("SignupAgainRequired", status)) {
                            accountErrorType = AccountErrorType.SignupAgainRequired_1001;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        this.notifyKickedOut(accountErrorType);
    }

    /**
     * For SIGNIN_SUCCEEDED, builds {"data":{...}} from the first-signup flag, the "user" object
     * inside auth_info and the Instagram sub-account's names, and passes it to
     * UserSyncManager.updateUserInfo. Any other event type passes an empty object.
     */
    private void sendSignInResult(AccountEvent event) {
        JSONObject resultJsonObj = new JSONObject();
        try {
            JSONObject dataJson = new JSONObject();
            if (event.getType() == AccountEventType.SIGNIN_SUCCEEDED) {
                HashMap data = (HashMap) event.getInfo();
                if (data != null) {
                    try {
                        boolean first = (boolean) event.getInfo().get("is_firsttime_signup");
                        Logger.log("event.isFirstSignIn:" + first);
                        if (first)
                            dataJson.putOpt("is_firsttime_signup", "1");
                    } catch (Exception e1) {

                    }
                }
                JSONObject authInfo = (JSONObject) event.getInfo().get("auth_info");
                // Fields missing from the nested user object become empty strings through
                // optString.
                if (authInfo != null && authInfo.optJSONObject("user") != null) {
                    JSONObject userInfo = authInfo.optJSONObject("user");
                    dataJson.putOpt("id", userInfo.optString("id"));
                    dataJson.putOpt("username", userInfo.optString("username"));
                    dataJson.putOpt("full_name", userInfo.optString("full_name"));
                    dataJson.putOpt("bio", userInfo.optString("bio"));
                    dataJson.putOpt("profile_picture", userInfo.optString("profile_picture"));
                    dataJson.putOpt("website", userInfo.optString("website"));
                }
                SubAccountBase account = com.tormerio.account.api.AccountManager.getDefaultInstance().getAccountInfo()
                        .getSubAccount(AccountType.INSTAGRAM);
                // These replace the auth_info "username" and "full_name"; putOpt ignores a null
                // value, so a null account name keeps the auth_info one.
                dataJson.putOpt("username", account.getUserName());
                dataJson.putOpt("full_name", account.getFullName());
                resultJsonObj.putOpt("data", dataJson);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Also reached after a JSONException; since "data" is attached last, the object passed on
        // is then empty.
        UserSyncManager.getInstance().updateUserInfo(resultJsonObj);
    }

    /**
     * Posted without data, both for SIGNIN_FAILED and when handleSignIn finds no access token.
     */
    final void onSignInFail() {
        Logger.log("singInFail");
        MainApplication.eventBus.post("LIB_ACCOUNT_SIGNIN_FAIL");
    }

    /**
     * Posts LIB_ACCOUNT_LOGOUT_SUCCESS; the main-thread check only feeds the log.
     */
    final void onLogoutSuccess() {
        Looper looper = Looper.getMainLooper();
        Thread thread = Thread.currentThread();
        boolean isThisThisMainLooper = (thread == looper.getThread());
        String name = thread.getName();
        Logger.log(" thread:" + name + " = Main Looper ? " + isThisThisMainLooper);
        MainApplication.eventBus.post("LIB_ACCOUNT_LOGOUT_SUCCESS");
    }

    final void onLogoutFail() {
        MainApplication.eventBus.post("LIB_ACCOUNT_LOGOUT_FAIL");
    }

    /**
     * Clears validating first, so a later startValidate can try again, then reports the failure.
     */
    final void onValidateFail() {
        this.validating = false;
        MainApplication.eventBus.post("LIB_ACCOUNT_VALIDATE_FAIL");
    }

    /**
     * Fills the whitelist that buildAttributeJson checks; only names listed here survive from a
     * profile reply, so keeping a new field means adding its name with one of the four types the
     * checker knows. Only "brth_v" is "long", so it is the only attribute that accepts a Date.
     */
    private void initAttributeTypes() {
        attributeTypes = new HashMap<String, String>();
        attributeTypes.put("mid", "text");

        // Basic
        attributeTypes.put("usr_nm", "text");
        attributeTypes.put("eml", "text");
        attributeTypes.put("phn", "text");

        // Gender
        attributeTypes.put("gndr_v", "integer");
        attributeTypes.put("gndr_s", "integer");

        // PhotoUrl
        attributeTypes.put("ptrt", "text");

        // Name
        attributeTypes.put("fl_nm", "text");
        attributeTypes.put("nk_nm", "text");

        // Date and Time
        attributeTypes.put("brth_v", "long");
        attributeTypes.put("brth_s", "integer");

        attributeTypes.put("cvr", "text");

        // Audio
        attributeTypes.put("voc", "text");
        attributeTypes.put("voc_duration", "double");

        attributeTypes.put("badge", "text");

        // About me
        attributeTypes.put("abtme", "text");

        // Interests
        attributeTypes.put("intrst", "text");

        // Signature
        attributeTypes.put("sgntur", "text");

        // Work
        attributeTypes.put("wrk", "text");

        // Education
        attributeTypes.put("educ", "text");

        // Location
        attributeTypes.put("lctn_la", "double");
        attributeTypes.put("lctn_lo", "double");
        attributeTypes.put("lctn_s", "integer");

        // Time zone
        attributeTypes.put("tmzn_v", "integer");
        attributeTypes.put("tmzn_s", "integer");

        // City
        attributeTypes.put("cty_v", "text");
        attributeTypes.put("cty_s", "integer");

        // State
        attributeTypes.put("stt_v", "text");
        attributeTypes.put("stt_s", "integer");

        // Country
        attributeTypes.put("ctr_v", "text");
        attributeTypes.put("ctr_s", "integer");

        // Language
        attributeTypes.put("lang_v", "text");
        attributeTypes.put("lang_s", "integer");

        // complete degree
        attributeTypes.put("cmplt_dg", "double");

        attributeTypes.put("pop", "double");

        // Privacy
        attributeTypes.put("prvcy_lctn", "integer");
        attributeTypes.put("prvcy_prfl", "integer");
        attributeTypes.put("prvcy_albm", "integer");

        // Sexual Orientation
        attributeTypes.put("sx_ort_v", "integer");
        attributeTypes.put("sx_ort_s", "integer");
        attributeTypes.put("sx_ort_by_bhv_v", "double");
        attributeTypes.put("sx_ort_by_bhv_smpl", "integer");
        attributeTypes.put("sx_ort_by_bhv_ml_num", "integer");

        attributeTypes.put("chrm_dgr_v", "double");

        attributeTypes.put("sesn_perdy_7", "double");

        // AcoustableDegree
        attributeTypes.put("acostbl_dg_v", "double");
        attributeTypes.put("acostbl_dg_smpl", "integer");
        attributeTypes.put("acostbl_dg_acostbl_num", "integer");

    }

    /**
     * Sends the setting as its decimal string, so 2 goes out as "2"; the result reaches callback
     * through PushPolicyRequestHandler.
     */
    public void updatePushPolicy(int settingValue, PushPolicyCallback callback) {
        Logger.log("updatePushPolicy:" + settingValue);
        com.tormerio.account.api.AccountManager.getDefaultInstance().sendRequestByName(String.valueOf(settingValue), null,
                new PushPolicyRequestHandler(this, callback));
    }

    /**
     * Posts the error type itself as event data; handleSessionError calls it for each kick-out
     * event it handles.
     */
    public void notifyKickedOut(AccountErrorType type) {
        MainApplication.eventBus.postWithData("LIB_ACCOUNT_KICKED_OUT", type);
    }

    /**
     * Clears validating, then stores the auth username, app id and the given code as the Instagram
     * account's credentials and sends a request for that account with null for both remaining
     * arguments.
     */
    public void setAuthCode(String codeFromIGM) {
        this.validating = false;
        // The cast expects the provider to return an InstagramAccount for INSTAGRAM; any other
        // type throws ClassCastException to the caller.
        InstagramAccount account = (InstagramAccount) AccountProvider.getInstance().getAccount(AccountType.INSTAGRAM);
        String clientId = AuthManager.getInstance().getAppId();
        Logger.log("account.setServerAuthInfo tClient_id:" + clientId + " codeFromIGM:" + (TextUtils.isEmpty(codeFromIGM) ? "" : "<hidden>"));
        account.setCredentials(AuthManager.getInstance().getCurrentUsername(), AuthManager.getInstance().getAppId(), codeFromIGM);
        com.tormerio.account.api.AccountManager.getDefaultInstance().sendRequest(account, null, null);
    }

    public boolean handleIntent(Intent intent) {
        return com.tormerio.account.api.AccountManager.getDefaultInstance().handleIntent(intent);
    }

    /**
     * Signs out of the account library (its addListener(null, null) entry is the logout request).
     */
    public void logout() {
        com.tormerio.account.api.AccountManager.getDefaultInstance().addListener((Handler) null, (AccountEventListener) null);
    }

    public void startValidate() {
        // Does nothing while a validation is pending or when the older account manager reports no
        // login; the flag is set before the library call, so repeated connection errors start only
        // one validation.
        if (!this.validating && com.galmelin.instamessage.free.account.AccountManager.isLoggedIn()) {
            this.validating = true;
            Logger.log("start validate");
            com.tormerio.account.api.AccountManager.getDefaultInstance().removeListener(null, null);
        }
    }

    /**
     * Parses the library's push-notification setting; a null or non-numeric value is logged and 0
     * is returned. Example: "3" gives 3 and "abc" gives 0.
     */
    public int getPushPolicy() {
        int pushPloicy = 0;
        try {
            pushPloicy = Integer
                    .valueOf(com.tormerio.account.api.AccountManager.getDefaultInstance().getAccountInfo().getPushNotificationSetting());
            Logger.log("pushPolicy:" + pushPloicy);
        } catch (Exception e) {
            Logger.log("err:" + e.getMessage() + " getPushNotificationSettings:"
                    + com.tormerio.account.api.AccountManager.getDefaultInstance().getAccountInfo().getPushNotificationSetting());
        }
        return pushPloicy;
    }

    /**
     * Global listener set up by the constructor; each listed event type goes to one manager method
     * and any other type is ignored.
     */
    static final class AccountEventListenerImpl implements AccountEventListener {
        final AccountManager manager;

        AccountEventListenerImpl(AccountManager accountManager) {
            this.manager = accountManager;
        }

        @Override
        public void onAccountEvent(AccountEvent accountEvent) {
            Logger.log("onAccountUpdated - event:" + accountEvent + " thread:" + Thread.currentThread().getName() + " =MainLooper?" + (Thread.currentThread() == Looper.getMainLooper().getThread()));
            Logger.log("event.getExtraInfo():" + accountEvent.getInfo());
            Logger.log("event.getErrorDescription():" + accountEvent.getException());
            switch (accountEvent.getType()) {
                case SIGNIN_SUCCEEDED:
                    // A successful sign-in goes to handleSignIn with the event. The failure and
                    // logout handlers get no event.
                    this.manager.handleSignIn(accountEvent);
                    return;
                case SIGNIN_FAILED:
                    this.manager.onSignInFail();
                    return;
                case LOGOUT_SUCCEEDED:
                    this.manager.onLogoutSuccess();
                    return;
                case LOGOUT_FAILED:
                    this.manager.onLogoutFail();
                    return;
                case VALIDATE_SUCCEEDED:
                    this.manager.onValidateSucceeded(accountEvent);
                    return;
                case VALIDATE_FAILED:
                    this.manager.onValidateFail();
                    return;
                // Sub-account and main-account kick-outs get the same handling. Both pass the
                // event on to handleSessionError.
                case SUB_ACCOUNT_KICKED_OUT:
                case MAIN_ACCOUNT_KICKED_OUT:
                    this.manager.handleSessionError(accountEvent);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Handles the "assets" part of an account action by building its request body and keeping
     * the reply in baseJson.
     */
    static final class ActionDataHandlerImpl implements ActionDataHandler {
        final AccountManager manager;

        ActionDataHandlerImpl(AccountManager accountManager) {
            this.manager = accountManager;
        }

        @Override
        public JSONObject buildRequestData(AccountAction accountAction) {
            Logger.log(" thread:" + Thread.currentThread().getName() + " =MainLooper?" + (Thread.currentThread() == Looper.getMainLooper().getThread()));
            JSONObject jsonObject = new JSONObject();
            try {
                ArrayList list = new ArrayList<>();
                // The request body is {"basic":[]}, an empty "basic" array.
                jsonObject.putOpt("basic", new JSONArray(list));
            } catch (JSONException e) {
            }
            return jsonObject;
        }

        @Override
        public void handleResponse(AccountAction accountAction, JSONObject jsonObject) {
            Logger.log("afterRequest assets:" + jsonObject + " thread:" + Thread.currentThread().getName() + " =MainLooper?" + (Thread.currentThread() == Looper.getMainLooper().getThread()));
            // The reply replaces manager.baseJson as it is, null included, on whatever thread
            // makes the call.
            this.manager.baseJson = jsonObject;
        }

        @Override
        public String getJsonKey(AccountAction accountAction) {
            return "assets";
        }
    }

    /**
     * Handles the "profile" part of an account action. It sends an empty body and rebuilds
     * manager.userProfile from the reply.
     */
    static final class AuthResultHandler implements ActionDataHandler {
        final AccountManager manager;

        AuthResultHandler(AccountManager accountManager) {
            this.manager = accountManager;
        }

        @Override
        public JSONObject buildRequestData(AccountAction accountAction) {
            return new JSONObject();
        }

        @Override
        public void handleResponse(AccountAction accountAction, JSONObject jsonObject) {
            boolean isMainThread = false;
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                isMainThread = true;
            }
            Logger.log("afterRequest profile:" + jsonObject + " thread:" + Thread.currentThread().getName() + " =MainLooper?" + isMainThread);
            // Any exception, such as a null account info or a reply jsonToMap can't read, is only
            // logged. Since the assignment comes last, manager.userProfile then keeps its previous
            // value.
            try {
                AccountBase accountInfo = com.tormerio.account.api.AccountManager.getDefaultInstance().getAccountInfo();
                HashMap profileMap = this.manager.jsonToMap(jsonObject);
                this.manager.userProfile = new UserProfile(this.manager.buildAttributeJson(accountInfo.getMid(), profileMap));
            } catch (Exception e) {
                Logger.log("afterRequest err:" + e.getMessage());
            }
        }

        @Override
        public String getJsonKey(AccountAction accountAction) {
            return "profile";
        }
    }

    /**
     * APP_CONNECTION_EXCEPTION observer. The API's offline, kick-off and complain replies have the
     * account library validate the session again; its kick-out events then take over.
     */
    static final class ConnectionExceptionListener implements Observer {
        final AccountManager manager;

        ConnectionExceptionListener(AccountManager accountManager) {
            this.manager = accountManager;
        }

        @Override
        public void update(Observable observable, Object obj) {
            ErrorResponse errorResponse = (ErrorResponse) obj;
            // Null data and ACCESS_TOKEN_INVALID are ignored; any other ErrorResponse calls
            // startValidate, and data of another class fails the cast and throws.
            if (errorResponse != null && errorResponse.error != ErrorType.ACCESS_TOKEN_INVALID) {
                this.manager.startValidate();
            }
        }
    }

    /**
     * Per-request listener created by updatePushPolicy; only UPDATE_INFO_SUCCEEDED and
     * UPDATE_INFO_FAILED reach the callback, and other event types are ignored.
     */
    static final class PushPolicyRequestHandler implements AccountEventListener {
        final AccountManager manager;
        private final PushPolicyCallback policyCallback;

        PushPolicyRequestHandler(AccountManager accountManager, PushPolicyCallback pushPolicyCallback) {
            this.manager = accountManager;
            this.policyCallback = pushPolicyCallback;
        }

        @Override
        public void onAccountEvent(AccountEvent accountEvent) {
            Logger.log("updatePushPolicy Event:" + accountEvent.toString());
            // With a null callback the event is only logged.
            if (this.policyCallback != null) {
                switch (accountEvent.getType()) {
                    case UPDATE_INFO_SUCCEEDED:
                        this.policyCallback.onSuccess();
                        return;
                    case UPDATE_INFO_FAILED:
                        this.policyCallback.onFailure();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast to T is erased and unchecked, so the original throwable is thrown unchanged;
        // the RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) throwable;
    }
}
