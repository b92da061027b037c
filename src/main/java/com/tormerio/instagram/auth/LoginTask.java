/*
 * Signs a user in with name and password: login sends a POST with a JSON body and a freshly
 * generated device identity, and registers this object for both the answer and its headers.
 * onHeaderRead keeps the cookie from any Set-Cookie header. onSuccess and onFailure turn the
 * answer into one AuthEvent passed to notifyResult, with the user id on success or a failure type
 * name otherwise. cancelAuth drops the request, so later header callbacks are ignored.
 */
package com.tormerio.instagram.auth;

import com.tormerio.instagram.api.AuthEvent;
import com.tormerio.instagram.api.AuthEventType;
import com.tormerio.instagram.http.HeaderListener;
import com.tormerio.instagram.http.HttpRequest;
import com.tormerio.instagram.http.ResultListener;
import com.tormerio.instagram.http2.HttpMethod;
import com.tormerio.instagram.request.InstagramConnectionUtil;
import com.tormerio.util.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in with user name and password through Instagram's private API. On success the user id
 * comes from the answer and the session cookie from its Set-Cookie headers.
 */
public class LoginTask extends AuthBase implements ResultListener, HeaderListener {

    private static final String LOGIN_URL = "https://i.instagram.com/api/v1/accounts/login/";

    private HttpRequest request;
    private String userId;
    private String cookie;

    public void login(String user, String pwd) {
        userName = user;
        password = pwd;
        JSONObject params = new JSONObject();
        try {
            String guid = UUID.randomUUID().toString();
            params.put("username", user);
            params.put("password", pwd);
            params.put("guid", guid);
            // The device id is the first 16 hex digits of the dashless guid; a UUID string always
            // has 32 of them, so substring cannot fail. For example, guid "0123abcd-4567-89ef-..."
            // gives "android-0123abcd456789ef".
            params.put("device_id", "android-" + guid.replace("-", "").substring(0, 16));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This object is passed as result listener, so the answer arrives in onSuccess or
        // onFailure.
        request = InstagramConnectionUtil.createRequest(true, LOGIN_URL, params, HttpMethod.POST, this);
        request.setHeaderListener(this);
        request.setTimeout(30000);
        request.start();
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The session cookie as a Cookie header value ("name=value; name=value").
     */
    public String getCookie() {
        return cookie;
    }

    @Override
    public void cancelAuth() {
        super.cancelAuth();
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    @Override
    public void onHeaderRead() {
        // Null after cancelAuth, so headers of a cancelled request leave the cookie as it was.
        if (request == null) {
            return;
        }
        Map headers = request.getHeaders();
        for (Iterator i = headers.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            if (entry.getKey() != null && "Set-Cookie".equalsIgnoreCase(entry.getKey().toString()) && entry.getValue() != null) {
                // The header name is matched case-insensitively; if several entries match, the
                // last one iterated sets the cookie.
                cookie = parseCookies(entry.getValue().toString());
            }
        }
    }

    /**
     * Keeps the name=value pair of each cookie in joined Set-Cookie values and drops their
     * attributes (path, expiry...). Pieces split off inside an expiry date have no '=' in their
     * first segment and are skipped.
     */
    private static String parseCookies(String setCookie) {
        StringBuilder sb = new StringBuilder();
        // Example: "a=1; Path=/, b=2; Max-Age=60" splits into "a=1; Path=/" and " b=2;
        // Max-Age=60", whose first segments give "a=1; b=2".
        String[] parts = setCookie.split(",");
        for (int i = 0; i < parts.length; i++) {
            String pair = parts[i].split(";")[0].trim();
            int eq = pair.indexOf('=');
            // eq <= 0 rejects a segment with no '=' or with an empty name such as "=x"; a segment
            // containing a space is rejected as well.
            if (eq <= 0 || pair.indexOf(' ') >= 0) {
                continue;
            }
            String name = pair.substring(0, eq);
            // Drops attribute names that end up first in a piece after the comma split.
            if (name.equalsIgnoreCase("expires") || name.equalsIgnoreCase("path") || name.equalsIgnoreCase("domain")
                    || name.equalsIgnoreCase("max-age")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(pair);
        }
        return sb.toString();
    }

    @Override
    public void onSuccess(Object response) {
        JSONObject json = (JSONObject) response;
        JSONObject user = json.optJSONObject("logged_in_user");
        // Success needs both status "ok" and a logged_in_user object; pk is read as a string and
        // is empty when absent.
        if ("ok".equals(json.optString("status")) && user != null) {
            userId = user.optString("pk");
            notifyResult(new AuthEvent(AuthEventType.AUTH_SUCCEEDED, null, userId));
        } else {
            // Any other parsed answer is a failure, typed from its message.
            notifyResult(new AuthEvent(AuthEventType.AUTH_FAILED, failureType(json), null));
        }
    }

    @Override
    public void onFailure(int responseCode, boolean cancelled, String detailInfo) {
        Logger.log("instagram login failed: " + responseCode);
        JSONObject json = null;
        try {
            json = new JSONObject(detailInfo);
        } catch (Exception e) {
            // not JSON: the request did not reach the server
        }
        // An unparsable detail is reported as a network error rather than a login error.
        notifyResult(new AuthEvent(AuthEventType.AUTH_FAILED, json == null ? "NetWorkErrorException" : failureType(json), null));
    }

    private static String failureType(JSONObject json) {
        // A missing message gives "", which falls through to the invalid credentials type. The
        // checkpoint text is compared ignoring case, the too-many-requests text exactly.
        String message = json.optString("message");
        if ("checkpoint_required".equalsIgnoreCase(message)) {
            return "CheckPointRequiredException";
        }
        if ("Sorry, too many requests. Please try again later.".equals(message)) {
            return "TooManyRequestsException";
        }
        return "InvalidUsernameOrPasswordException";
    }
}
