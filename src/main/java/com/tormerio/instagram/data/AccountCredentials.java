package com.tormerio.instagram.data;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountCredentials {
    private String userId;
    private String clientId;
    private String userName;
    private String password;
    private String accessToken;
    private String cookies;

    /**
     * Create a new account with given credentials. Empty values are stored as null.
     * @param userId user id
     * @param clientId can be null
     * @param userName can be null
     * @param password can be null
     * @param accessToken can be null
     * @param cookies can be null
     */
    public AccountCredentials (String userId, String clientId, String userName, String password, String accessToken, String cookies) {
        this.userId = userId;
        this.clientId = clientId != null && clientId.length() > 0 ? clientId : null;
        this.userName = userName != null && userName.length() > 0 ? userName : null;
        this.password = password != null && password.length() > 0 ? password : null;
        this.accessToken = accessToken != null && accessToken.length() > 0 ? accessToken : null;
        this.cookies = cookies != null && cookies.length() > 0 ? cookies : null;
    }

    /**
     * Create a new account object from JSON with the keys user_id, client_id, user_name,
     * password, access_token and cookies.
     */
    public AccountCredentials (JSONObject json) {
        userId = json.optString("user_id");
        clientId = json.optString("client_id", null);
        userName = json.optString("user_name", null);
        password = json.optString("password", null);
        accessToken = json.optString("access_token", null);
        cookies = json.optString("cookies", null);
    }

    public String getUserId () {
        return this.userId;
    }

    public String getClientId () {
        return this.clientId;
    }

    public String getUserName () {
        return this.userName;
    }

    public String getPassword () {
        return this.password;
    }

    public String getAccessToken () {
        return this.accessToken;
    }

    public String getCookies () {
        return this.cookies;
    }

    public JSONObject toJson () {
        JSONObject jo = new JSONObject();
        try {
            jo.putOpt("user_id", userId);
            jo.putOpt("client_id", clientId);
            jo.putOpt("user_name", userName);
            jo.putOpt("password", password);
            jo.putOpt("access_token", accessToken);
            jo.putOpt("cookies", cookies);
        } catch (JSONException e) {
            e.printStackTrace();
            jo = null;
        }
        return jo;
    }
}
