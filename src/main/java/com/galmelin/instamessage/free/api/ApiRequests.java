package com.galmelin.instamessage.free.api;

import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Base64;

import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.data.sync.model.ContactSource;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.galmelin.instamessage.free.photoview.PrivateNoteSender;
import com.galmelin.instme.EncryptLoad;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.network.ResponseListener;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequests {

    public static ApiRequest getNearbyUsers(double latitude, double longitude, int count, int skipCount,
            JSONObject filter, ResponseListener responseListener) {
        JSONObject param = baseParams();

        try {
            JSONArray locArray = new JSONArray();
            locArray.put(String.valueOf(longitude));
            locArray.put(String.valueOf(latitude));
            param.put("loc", locArray);
            param.put("count", String.valueOf(count));
            param.put("skipCount", String.valueOf(skipCount));
            param.put("filter", filter);
        } catch (Exception ignored) {
        }

        return postRequest(ApiEndpoints.exploreNearbyUrl, param, responseListener);
    }

    public static ApiRequest getNearbyUsersAt(Location location, int count, int skipCount, JSONObject filter,
            ResponseListener responseListener) {
        return getNearbyUsers(location.getLatitude(), location.getLongitude(), count, skipCount, filter, responseListener);
    }

    public static ApiRequest getLocationFiltered(Location location, int count, JSONObject filter,
            ResponseListener responseListener) {
        JSONObject param = baseParams();

        try {
            JSONArray locArray = new JSONArray();
            locArray.put(String.valueOf(location.getLongitude()));
            locArray.put(String.valueOf(location.getLatitude()));
            param.put("loc", locArray);
            param.put("count", String.valueOf(count));
            param.put("filter", filter);
        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.exploreRecentlyOnlineUrl, param, responseListener);
    }

    public static ApiRequest checkMessageTarget(UserProfile userProfileToCheck, ResponseListener listener) {
        JSONObject param = baseParams();
        try {
            param.put("mid", AccountManager.getProfile().attributes.mid);
            if(TextUtils.isEmpty(userProfileToCheck.mid)) {
                param.put("to_uid", userProfileToCheck.uid);
            } else {
                param.put("to_mid", userProfileToCheck.mid);
            }
        } catch (Exception ignored) {
        }

        return postRequest(ApiEndpoints.likeAddUrl, param, listener);
    }

    public static ApiRequest sendMessage(UserProfile userProfileToSend, JSONObject msg, JSONObject push,
            boolean checkBlock, ResponseListener listener) {
        JSONObject param = baseParams();
        try {
            param.put("from_mid", AccountManager.getProfile().attributes.mid);
            param.put("from_name", AccountManager.getProfile().attributes.username);
            if(TextUtils.isEmpty(userProfileToSend.mid)) {
                param.put("to_uid", userProfileToSend.uid);
            } else {
                param.put("to_mid", userProfileToSend.mid);
            }
            param.put("sync_finished", "false");
            param.put("push", push);
            param.put("msg", msg);
            if (checkBlock) {
                param.put("checkBlock", "1");
            }
        } catch (Exception ignored) {
        }

        return postRequest(ApiEndpoints.likePlusAddUrl, param, listener);

    }

    public static ApiRequest getAppConfig(ResponseListener listener) {
        JSONObject jsonObject = baseParams();
        return postRequest(ApiEndpoints.appConfigUrl, jsonObject, listener);
    }

    /**
     * @param checkBlock 是否检查对用户的屏蔽
     */
    public static ApiRequest sendPush(final String toUid, JSONObject msg, JSONObject push, int sendType, boolean checkBlock,
            ResponseListener responseListener) {
        JSONObject param = baseParams();

        try {
            com.galmelin.instamessage.free.account.UserProfile profile = AccountManager.getProfile();
            param.put("from_name", profile.attributes.username);
            param.put("fromuid", profile.attributes.uid);
            param.put("touid", toUid);
            param.put("push", push);
            param.put("msg", msg);

            param.put("send_type", String.valueOf(sendType));
            if(checkBlock) {
                param.put("checkBlock", "1");
            }
        } catch (Exception ignored) {
        }

        return postRequest(ApiEndpoints.messageSendUrl, param, responseListener);
    }

    public static ApiRequest queryUserAttributes(String uid, List<String> attrList, ResponseListener listener) {
        JSONObject param = baseParams();
        try {
            param.put("query_uid", uid);
            JSONArray attrArray = new JSONArray();
            for (String attr : attrList) {
                attrArray.put(attr);
            }

            param.put("attributes", attrArray);


        } catch (Exception ignored) {
        }

        return postRequest(ApiEndpoints.userQueryUrl, param, listener);
    }

    public static ApiRequest sendMessageToUser(String session_type, String toUid, JSONObject msg, JSONObject push, int sendType, boolean checkBlock,
            ResponseListener listener) {
        JSONObject param = baseParams();
        try {
            com.galmelin.instamessage.free.account.UserProfile profile = AccountManager.getProfile();
            param.put("from_name", profile.attributes.username);
            param.put("fromuid", profile.attributes.uid);
            if (!PrivateNoteSender.isCostTestEnabled()) {
                param.put("test_user", 1);
            }
            param.put("touid", toUid);
            param.put("push", push);
            param.put("msg", msg);

            param.put("send_type", String.valueOf(sendType));
            if(checkBlock) {
                param.put("checkBlock", "1");
            }

            param.put("type", session_type);
        } catch (Exception ignored) {
        }

        return postRequest(ApiEndpoints.messagePlusSendUrl, param, listener);

    }

    public static ApiRequest setUserBlocked(String uid, boolean isBlock, ResponseListener listener) {
        JSONObject param = baseParams();
        try {
            param.put("blockedUserUid", uid);
            param.put("block", isBlock ? "1" : "0");

        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.blockUpdateUrl, param, listener);
    }

    public static ApiRequest downloadAppRequest(ArrayList<String> appIds, ResponseListener listener) {
        JSONObject param = baseParams();
        try {
            param.put("action", "download_app");
            JSONArray attrArray = new JSONArray();
            for (String id : appIds) {
                attrArray.put(id);
            }
            param.put("target_apps", attrArray);
            param.put("app_version", IMApplication.getInstance().getPackageManager().getPackageInfo(IMApplication.getInstance().getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName);
        } catch (Exception ignored) {
        }

        return postRequest(ApiEndpoints.freeCreditsUrl, param, listener);
    }

    private static ApiRequest postRequest(String url, JSONObject param, ResponseListener responseListener) {

        String encodeUrl = buildUrl(url, param);
        ApiRequest request = new ApiRequest(encodeUrl, responseListener);
        return request;
    }

    public static String getMediaReport(String mid, String media_url) {
        JSONObject param = baseParams();
        try {
            param.put("media_id", mid);
            param.put("media_url", media_url);
        } catch (JSONException ignored) {}
        return buildUrl(ApiEndpoints.relayUrl, param);
    }

    public static ApiRequest inviteUsers(List<String> inviteeUids, int interval, ResponseListener responseListener) {
        JSONObject param = baseParams();
        try {
            JSONArray attrArray = new JSONArray();
            for (String uid : inviteeUids) {
                attrArray.put(uid);
            }
            param.put("invitee_uids", attrArray);
            param.put("interval", String.valueOf(interval));
        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.inviteQueryUsersUrl, param, responseListener);
    }

    public static ApiRequest getUsersInfo(List<String> uids, ResponseListener responseListener) {
        JSONObject param = baseParams();
        try {
            JSONArray uidListParam = new JSONArray(uids);
            param.put("uid_list", uidListParam);
            JSONArray reqAttr = new JSONArray();
            reqAttr.put("username");
            reqAttr.put("f_name");
            reqAttr.put("profile_picture");
            reqAttr.put("profile_badge");
            reqAttr.put("audio_length");
            reqAttr.put("audio_signature_url");
            param.put("attributes", reqAttr);
        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.userQueryListUrl, param, responseListener);
    }

    public static ApiRequest inviteWithAction(List<String> inviteeUids, String action, ResponseListener responseListener) {
        JSONObject param = baseParams();
        try {
            JSONArray attrArray = new JSONArray();
            for (String uid : inviteeUids) {
                attrArray.put(uid);
            }
            param.put("invitee_uids", attrArray);
            attrArray = new JSONArray();
            if (!TextUtils.isEmpty(action)) {
                attrArray.put(action);
                param.put("actions", attrArray);
            }
        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.inviteUpdateUrl, param, responseListener);
    }

    public static ApiRequest sendGroupMessage(List<String> uuMids, List<String> uids, ContactSource syncSource, boolean syncFinish,  JSONObject msg,
                                              ResponseListener responseListener) {
        JSONObject param = baseParams();
        try {
            param.put("mid", AccountManager.getProfile().attributes.mid);
            param.put("source", syncSource.code);
            param.put("sync_finished", syncFinish);

            // Mids are only used when every entry has one; otherwise fall back to uids
            JSONArray midsArray = new JSONArray();
            boolean canUseMid = true;
            for (String mid : uuMids) {
                if(TextUtils.isEmpty(mid)) {
                    canUseMid = false;
                    break;
                } else {
                    midsArray.put(mid);
                }
            }

            JSONArray uidsArray = new JSONArray();
            for (String uid : uids) {
                uidsArray.put(uid);
            }

            if(canUseMid) {
                param.put("mid_list", midsArray);
            } else {
                param.put("uid_list", uidsArray);
            }

            param.put("meta", msg);
        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.friendAddUrl, param, responseListener);
    }


    public static ApiRequest sendGroupMessageByFlag(List<String> uuMids, List<String> uuids, Boolean useNew, JSONObject msg, ResponseListener responseListener) {
        JSONObject param = baseParams();
        try {
            param.put("mid", AccountManager.getProfile().attributes.mid);


            JSONArray midsArray = new JSONArray();
            boolean canUseMid = true;
            for (String mid : uuMids) {
                if(TextUtils.isEmpty(mid)) {
                    canUseMid = false;
                    break;
                } else {
                    midsArray.put(mid);
                }
            }

            JSONArray uidsArray = new JSONArray();
            for (String uid : uuids) {
                uidsArray.put(uid);
            }

            if(canUseMid) {
                param.put("mid_list", midsArray);
            } else {
                param.put("uid_list", uidsArray);
            }

            param.put("meta", msg);
        } catch (Exception ignored) {
        }

        String url = ApiEndpoints.friendAddAltUrl;
        if(useNew) {
            url = ApiEndpoints.friendAddWithContactUrl;
        }
        return postRequest(url, param, responseListener);
    }

    public static ApiRequest updateAttributes(Map<String, String> attributes, ResponseListener responseListener) {
        JSONObject param = baseParams();
        try {
            JSONArray attrsToUpdate = new JSONArray();
            for (Map.Entry<String, String> entry:attributes.entrySet()
                 ) {
                attrsToUpdate.put(entry.getKey());
                param.put(entry.getKey(), entry.getValue());
            }

            param.put("attributes", attrsToUpdate);
        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.userUpdateUrl, param, responseListener);
    }

    public static String encryptParams(String params) {
        String key = null;
        try {
            // The AES key is derived from the issuer of the app's signing certificate
            android.content.pm.Signature signatures = MainApplication.getInstance().getPackageManager().getPackageInfo(MainApplication.getInstance().getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signatures.toByteArray()));
            key = new EncryptLoad().getAESKey(x509Cert.getIssuerDN().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (key == null || key.length() != 16) {
            key = getFallbackKey();
            if (key == null || key.length() != 16) {
                return null;
            }
        }
        String secure = null;
        try {
            byte[] raw = key.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(params.getBytes());
            secure = Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return secure;
    }

    // Debug builds only: the key is reassembled from shuffled 4-character blocks
    private static String getFallbackKey() {
        if (Logger.isDebug()) {
            return new StringBuffer().append("YOUR_AES_KEY_16C".subSequence(4, 8))
                    .append("YOUR_AES_KEY_16C".subSequence(0, 4))
                    .append("YOUR_AES_KEY_16C".subSequence(12, 16))
                    .append("YOUR_AES_KEY_16C".subSequence(8, 12)).toString();
        }
        return null;
    }

    public static String buildUrl(String url, JSONObject param) {
        Logger.log("ihsapi", "request: " + url);
        String finalUrl = "";
        try {
            String value = encryptParams(param.toString());
            if (url.contains("?")) {
                finalUrl = url + "&data=" + URLEncoder.encode(value, "UTF-8");
            } else {
                finalUrl = url + "?data=" + URLEncoder.encode(value, "UTF-8");
            }
        } catch (Exception e) {

        }
        Logger.log("ihsapi", "request: " + finalUrl);
        return finalUrl;
    }

    protected static JSONObject baseParams() {
        JSONObject param = new JSONObject();
        try {
            param.put("social_type", "1");
            param.put("platform", "Android");
            param.put("bundleId", MainApplication.getInstance().getPackageName());
            param.put("access_token", AccountManager.getUserId());
            param.put("uid", AccountManager.getInstagramId());
            String mid = AccountManager.getSessionUid();
            if (!TextUtils.isEmpty(mid)) {
                param.put("mid", mid);
            }


            if (!TextUtils.isEmpty(AccountManager.getDeviceToken())) {
                param.put("device_token", AccountManager.getDeviceToken());
            }
            String session_id = AccountManager.getSessionAccessToken();
            if (!TextUtils.isEmpty(session_id)) {
                param.put("session_id", session_id);
            }

        } catch (Exception ignored) {
        }
        return param;
    }

    public static ApiRequest setActiveDays(int days, ResponseListener responseListener) {
        JSONObject param = baseParams();
        try {
            param.put("active_days", days);
        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.motivationFollowersUrl, param, responseListener);
    }

    public static ApiRequest revokeMessage(UserProfile userProfileToCheck, ResponseListener listener) {
        JSONObject param = baseParams();
        try {
            param.put("mid", AccountManager.getProfile().attributes.mid);
            if(TextUtils.isEmpty(userProfileToCheck.mid)) {
                param.put("to_uid", userProfileToCheck.uid);
            } else {
                param.put("to_mid", userProfileToCheck.mid);
            }
        } catch (Exception ignored) {
        }

        return postRequest(ApiEndpoints.likeDeleteUrl, param, listener);
    }

    public static ApiRequest getLocationAndCity(ResponseListener listener) {

        JSONObject param = baseParams();
        try {

            JSONArray reqAttr = new JSONArray();
            reqAttr.put("loc");
            reqAttr.put("city");
            param.put("attributes", reqAttr);
            param.put("loc", new JSONArray());
            param.put("city","");
        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.userUpdateUrl, param, listener);
    }

    public static ApiRequest getFollowedByFeedWithInterval(String userId, int count, int interval, String nxtId, ResponseListener listener) {
        return getUserMedia("followed-by",userId,count,interval,nxtId,listener);
    }

    public static ApiRequest getFollowsFeed(String userId, int count, String nxtId, ResponseListener listener){
        return getUserMediaAll("follows",userId,count,nxtId,listener);
    }

    public static ApiRequest setPushType(String pushType, ResponseListener listener) {
        JSONObject param = baseParams();
        try {
            param.put("push_type", pushType);
        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.notificationTapUrl, param, listener);
    }

    public static ApiRequest getMessagesRange(String msgid_begin, String msgid_end, ResponseListener listener) {
        JSONObject param = baseParams();
        try {
            param.put("msgid_begin", msgid_begin);
            param.put("msgid_end", msgid_end);
            param.put("is_background", IMApplication.getInstance().isInSession() ? "0" : "1");
        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.messageDeleteUrl, param, listener);
    }

    public static ApiRequest setPushTypeForUser(String pushType, String uid, ResponseListener listener) {
        JSONObject param = baseParams();
        try {
            param.put("to_mid", uid);
            param.put("push_type", pushType);
        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.notificationPubUrl, param, listener);
    }

    public static ApiRequest getMessagesBetween(String url,String from_seq_id, String to_seq_id, String mid, ResponseListener listener) {
        JSONObject param = baseParams();
        try {
            param.put("mid", mid);
            param.put("from_seq_id", from_seq_id);
            param.put("to_seq_id", to_seq_id);
            JSONArray reqAttr = new JSONArray();
            reqAttr.put("f_name");
            reqAttr.put("username");
            reqAttr.put("profile_picture");
            reqAttr.put("sign");
            param.put("attrs", reqAttr);
        } catch (Exception ignored) {
        }
        return postRequest(url, param, listener);
    }

    public static ApiRequest reportMessages(String uid, String reason, JSONArray messages, ResponseListener listener){
        JSONObject param = baseParams();
        try {
            param.put("to_uid", uid);
            param.put("reason", reason);
            param.put("messages", messages);
        }catch (Exception ignored){

        }

        return postRequest(ApiEndpoints.reportUserUrl, param, listener);
    }

    public static ApiRequest setContact(String mid, String uid, JSONObject meta, ResponseListener listener){
        JSONObject param = baseParams();
        try {
            param.put("mid", AccountManager.getProfile().attributes.mid);
            param.put("to_mid", mid);
            param.put("to_uid", uid);
            param.put("is_contact", "true");
            param.put("meta", meta);
        }catch (Exception ignored){}

        return postRequest(ApiEndpoints.friendDeleteUrl, param, listener);
    }

    public static ApiRequest setAttributeValue(String attr, String value, ResponseListener listener){
        JSONObject param = baseParams();
        try {
            JSONArray attrsArray = new JSONArray();
            attrsArray.put(attr);
            param.put("attributes", attrsArray);
            param.put(attr, value);
        } catch (Exception e){

        }

        return postRequest(ApiEndpoints.userUpdateUrl, param, listener);
    }

    public static ApiRequest getUserMedia(String type, String uid, int count, int interval, String mediaId, ResponseListener listener){
        JSONObject param = baseParams();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("/users/").append(uid).append("/"+type+"?count=").append(count).append("&access_token=").append(AccountManager.getUserId());
            if (!TextUtils.isEmpty(mediaId)) {
                sb.append("&cursor=").append(mediaId);
            }
            param.put("param", sb.toString());
            param.put("interval", String.valueOf(interval));
        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.inviteQueryFollowsUrl, param, listener);
    }

    private static ApiRequest getUserMediaAll(String type, String uid, int count, String mediaId, ResponseListener listener){
        JSONObject param = baseParams();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("/users/").append(uid).append("/"+type+"?count=").append(count).append("&access_token=").append(AccountManager.getUserId());
            if (!TextUtils.isEmpty(mediaId)) {
                sb.append("&cursor=").append(mediaId);
            }
            param.put("param", sb.toString());
            param.put("type","all");
        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.buddyQueryUrl, param, listener);
    }

    public static ApiRequest getFollowsFeedWithInterval(String uid, int count, int interval, String nxtId, ResponseListener response) {
        return getUserMedia("follows", uid, count, interval, nxtId, response);
    }

    public static ApiRequest getFollowedByFeed(String uid, int count, String nxtId, ResponseListener response) {
        return getUserMediaAll("followed-by", uid, count, nxtId, response);
    }

    public static ApiRequest searchUsers(String keyword, ResponseListener response) {
        JSONObject param = baseParams();
        try {
            param.put("type","all");
            param.put("param", "/users/search?q="+URLEncoder.encode(keyword,"UTF-8")+"&access_token="+AccountManager.getUserId());
        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.exploreSearchUrl, param, response);
    }

    public static ApiRequest sendInvite(String inviteeUid, int interval, ResponseListener response) {
        JSONObject param = baseParams();
        try {
            param.put("invitee_uid", inviteeUid);
            param.put("interval", String.valueOf(interval));
        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.inviteQueryUrl, param, response);
    }

    public static ApiRequest getTokenFeed(int count, ResponseListener responseListener){
        JSONObject param = baseParams();
        try {
            param.put("access_token", AccountManager.getUserId());
            param.put("count", String.valueOf(count));
        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.inviteQueryByPromoteUrl, param, responseListener);
    }

    public static ApiRequest getFilteredList(int count, JSONObject filter, ResponseListener response) {
        JSONObject params = baseParams();
        try {
            params.put("count", String.valueOf(count));
            params.put("filter", filter);
        } catch (Exception ignored) {}
        return postRequest(ApiEndpoints.explorePopularUrl, params, response);
    }

    public static ApiRequest getNearbyUserAttributes(double latitude, double longitude, int userStyleFilter, JSONObject filter, ResponseListener responseListener) {
        JSONObject param = baseParams();

        try {
            JSONArray locArray = new JSONArray();
            JSONArray reqAttr = new JSONArray();
            locArray.put(String.valueOf(longitude));
            locArray.put(String.valueOf(latitude));
            param.put("loc", locArray);
            reqAttr.put("loc");
            if(filter != null) {
                param.put("city", URLEncoder.encode(filter.toString()));
                reqAttr.put("city");
            }
            if(userStyleFilter >= 0) {
                reqAttr.put("userstyle");
                param.put("userstyle", String.valueOf(userStyleFilter));
            }
            param.put("attributes",reqAttr);
        } catch (Exception ignored) {
        }
        return postRequest(ApiEndpoints.userUpdateUrl, param, responseListener);
    }

    public static ApiRequest getNextUserPage(int count, int nextUid, ResponseListener responseListener) {
        JSONObject param = baseParams();
        try {
            param.put("count", count);
            param.put("nextUid", nextUid);
        } catch (Exception e) {
        }
        return postRequest(ApiEndpoints.blockQueryUrl, param, responseListener);
    }

    public static ApiRequest sendLocationToUser(double latitude, double longitude, String userId, ResponseListener responseListener) {
        JSONObject param = baseParams();
        try {
            JSONArray locArray = new JSONArray();
            locArray.put(String.valueOf(longitude));
            locArray.put(String.valueOf(latitude));
            param.put("loc", locArray);
            param.put("to_uid", userId);
        } catch (Exception e) {
        }
        return postRequest(ApiEndpoints.userQueryDistanceUrl, param, responseListener);
    }

    public static ApiRequest getPushTriggerList(int count, boolean pullTrigger, ResponseListener responseListener) {
        JSONObject param = baseParams();
        try {
            param.put("count", count);
            param.put("is_background" , IMApplication.getInstance().isInSession() ? "0" : "1");
            param.put("is_pushtrigger" , pullTrigger ? "1" : "0");


        } catch (Exception e) {
        }
        return postRequest(ApiEndpoints.messageReceiveUrl, param, responseListener);
    }

}
