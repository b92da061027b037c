/*
 * Turns a user-profile JSON into a read-only profile whose token is the user id. The constructor
 * picks the parser from the visibility: PRIVATE reads the private shape (optionally wrapped in
 * "logged_in_user" and/or "user", with flat counts), and any other value reads the public shape
 * (optionally wrapped in "data", with counts nested under "counts"). Fields are set once during
 * construction and are then read through the getters, except for the username, which has a setter.
 * A null JSON object leaves every field at its default value.
 */
package com.tormerio.instagram.data;

import com.tormerio.instagram.api.AuthToken;
import com.tormerio.instagram.api.Visibility;

import org.json.JSONObject;

public class UserInfo extends AuthToken {

    private String userId;
    private String username;
    private String fullName;
    private String bio;
    private String profilePictureUrl;
    private String website;
    private int followsCount;
    private int followerCount;
    private int mediaCount;
    /**
     * This is boxed so it can stay null. The public shape carries no privacy flag, while the
     * private parse always stores true or false.
     */
    private Boolean isPrivate;

    /**
     * With a null jsonObject, the strings stay null, the counts stay zero and isPrivate stays
     * null.
     */
    public UserInfo(JSONObject jsonObject,Visibility visibility) {
        if(jsonObject != null) {
            if (visibility == Visibility.PRIVATE) {
                parseFromPrivateJson(jsonObject);
            }else {
                parseFromPublicJson(jsonObject);
            }
        }
    }

    private void parseFromPublicJson(JSONObject json) {
        // This accepts both a full response, with the profile under "data", and a bare profile
        // object.
        if(json.has("data")) {
            json = json.optJSONObject("data");
        }

        // optString without a default returns "" for a missing key, so absent string fields become
        // empty rather than null.
        userId = json.optString("id");
        username = json.optString("username");
        fullName = json.optString("full_name");
        profilePictureUrl = json.optString("profile_picture");
        bio = json.optString("bio");
        isPrivate = null;
        website = json.optString("website");
        // When "counts" is absent, the three counts stay at zero.
        if(json.has("counts")) {
            JSONObject counts = json.optJSONObject("counts");
            mediaCount = counts.optInt("media");
            followsCount = counts.optInt("follows");
            followerCount = counts.optInt("followed_by");
        }
    }

    private void parseFromPrivateJson(JSONObject json) {
        JSONObject root = json;
        // The two unwraps apply in turn, so a payload may be wrapped in "logged_in_user", in
        // "user", or in neither.
        if(json.has("logged_in_user")) {
            json = json.optJSONObject("logged_in_user");
        }
        if(json.has("user")) {
            json = json.optJSONObject("user");
        }

        // The private shape keys the id as "pk". optString turns a numeric pk into its decimal
        // text.
        userId = json.optString("pk");
        username = json.optString("username");
        fullName = json.optString("full_name");
        profilePictureUrl = json.optString("profile_pic_url");
        // optBoolean yields false for a missing key, so a private parse never leaves this null.
        isPrivate = json.optBoolean("is_private");
        mediaCount = json.optInt("media_count");
        followsCount = json.optInt("following_count");
        bio = json.optString("biography");
        followerCount = json.optInt("follower_count");
        website = json.optString("external_url");
    }

    /**
     * The user id serves as the token value for AuthToken consumers.
     */
    @Override
    public String getToken() {
        return userId;
    }

    public void setUsername (String un) {
        this.username = un;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    public String getBio() {
        return bio;
    }

    public String getWebsite() {
        return website;
    }

    public int getFollowsCount() {
        return followsCount;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public Boolean isPrivate() {
        return isPrivate;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" ------user info------------").append("\n");
        sb.append("getUserID():" + this.getToken()).append("\n");
        sb.append("getUsername():" + this.getUsername()).append("\n");
        sb.append("getFullname():" + this.getFullName()).append("\n");
        sb.append("isPrivate():" + this.isPrivate()).append("\n");
        sb.append("getBio():" + this.getBio()).append("\n");
        sb.append("getProfileURL():" + this.getProfilePictureUrl()).append("\n");
        sb.append("getWebsite():" + this.getWebsite()).append("\n");
        sb.append("getFollowerCount():" + this.getFollowerCount()).append("\n");
        sb.append("getFollowsCount():" + this.getFollowsCount()).append("\n");
        sb.append("getMediaCount():" + this.getMediaCount()).append("\n");
        sb.append("getWebsite():" + this.getWebsite());

        return sb.toString();
    }

}
