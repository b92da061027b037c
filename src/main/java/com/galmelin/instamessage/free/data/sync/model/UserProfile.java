/*
 * Collects one remote user's profile and the sync items routed to it. dispatchPayload checks that
 * the payload belongs to this user through matchIds, and unwrapPayload pulls profile attributes
 * out of the payload. It then sends what remains to the sync item chosen by the payload type,
 * creating that item on first use. Each item parser removes the keys it reads from the shared JSON
 * object, so the object shrinks as it passes along this path.
 */
package com.galmelin.instamessage.free.data.sync.model;

import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.Date;

import com.galmelin.instamessage.free.media.AppUtils;

import org.json.JSONObject;

public class UserProfile {
    public String mid;
    public String uid;
    public Platform platform;
    public String gender;
    public String dob;
    public String firstName;
    public String username;
    public String sign;
    public String profilePicture;
    public String cover;
    public String hobby;
    public String bio;

    public ContactSyncItem contactItem;
    public TimedContributeSyncItem timedContributeItem;
    public ExtendedContributeSyncItem contributeItem;
    public LikeSyncItem likeItem;
    public CountSyncItem friendItem;

    public UserProfile() {
        this.platform = Platform.INIT;
    }

    /**
     * Turns dob into an age in years. A value with a decimal point is truncated and written back
     * into dob, then scaled by 1000 to milliseconds to match Date.getTime(); for example,
     * "946684800.7" becomes "946684800" and 946684800000. It returns an empty string when dob is
     * empty.
     */
    public String formatDob() {
        String dobStr = "";
        if (!TextUtils.isEmpty(dob)) {
            long dobLong;
            if(dob.contains(".")) {
                dob = String.valueOf((int)Double.parseDouble(dob));
                dobLong = Long.parseLong(dob) * 1000;
            } else {
                dobLong = Long.parseLong(dob) * 1000;
            }
            dobStr = String.valueOf(AppUtils.yearsBetween(dobLong, new Date().getTime()));
        }
        return dobStr;
    }

    /**
     * Returns the "data" object if there is one, otherwise the payload itself, or null when the
     * ids do not match. Profile fields come from an "attrs" sub-object, which is then removed so
     * item parsers never see it, or from the content directly.
     */
    public JSONObject unwrapPayload(JSONObject json) {
        JSONObject content = json;
        if(!matchIds(json)) {
            content = null;
        } else {
            if(json.has("data")) {
                content = json.optJSONObject("data");
            }
            if(content.has("attrs")) {
                try {
                    JSONObject attrs = content.getJSONObject("attrs");
                    parseProfile(attrs);
                    content.remove("attrs");
                } catch (Exception e) {
                    com.tormerio.util.Logger.error(e.getLocalizedMessage());
                }
            } else {
                try {
                    parseProfile(content);
                } catch (Exception e) {
                    com.tormerio.util.Logger.error(e.getLocalizedMessage());
                }
            }
        }
        return content;
    }

    /**
     * Returns true for every payload whose ids match, even when no switch case below handles its
     * type, as with the invite and like-plus types.
     */
    public boolean dispatchPayload(JSONObject json, PayloadType type) {
        boolean isDispatched = false;
        if(!matchIds(json)) {
            isDispatched = false;
        } else {
            isDispatched = true;
            // Calls matchIds again; the ids stored by the first call match this time, so this only
            // fails to return content on the same error paths.
            JSONObject content = unwrapPayload(json);
            if(content != null) {
                switch (type) {
                    case LIKE_ACTIVE:
                        if(contributeItem == null) {
                            contributeItem = new ExtendedContributeSyncItem();
                        }
                        contributeItem.parseCommon(content);
                        break;
                    case LIKE_PASSIVE:
                        if(timedContributeItem == null) {
                            timedContributeItem = new TimedContributeSyncItem();
                        }
                        timedContributeItem.parseCommon(content);
                        break;
                    case CONTACT_ACTIVE:
                    case CONTACT_PASSIVE:
                        if(contactItem == null) {
                            contactItem = new ContactSyncItem();
                        }
                        contactItem.parseSync(content, type);
                        break;
                    case FRIEND_ACTIVE:
                    case FRIEND_PASSIVE:
                        if(friendItem == null) {
                            friendItem = new CountSyncItem();
                        }
                        friendItem.parseCommon(content);
                        // friend payloads also go through the contact item
                        if(contactItem == null) {
                            contactItem = new ContactSyncItem();
                        }
                        contactItem.parseSync(content, type);
                        break;
                    case BLOCK_ACTIVE:
                    case BLOCK_PASSIVE:
                        if(likeItem == null) {
                            likeItem = new LikeSyncItem();
                        }
                        likeItem.parseCommon(content);
                        break;
                }
            }
        }
        return isDispatched;
    }

    /**
     * Reads mid and uid from "data" or the top level. The first payload for an empty profile is
     * accepted and its ids adopted. After that, either id must match case-insensitively. On a
     * match, both fields take the incoming values, including null for a missing key.
     */
    public boolean matchIds(JSONObject json) {
        String mid = null, uid = null;
        if(json.has("data")) {
            json = json.optJSONObject("data");
        }
        try {
            mid = json.getString("mid");
        } catch (Exception e) {}
        try {
            uid = json.getString("uid");
        } catch (Exception e) {}

        if(TextUtils.isEmpty(this.mid) && TextUtils.isEmpty(this.uid)) {
            this.mid = mid;
            this.uid = uid;
            return true;
        } else if((!TextUtils.isEmpty(mid) && mid.equalsIgnoreCase(this.mid)) || (!TextUtils.isEmpty(uid) && uid.equalsIgnoreCase(this.uid))) {
            this.mid = mid;
            this.uid = uid;
            return true;
        }
        return false;
    }

    /**
     * Each attribute is read on its own; a missing key leaves the old value. For the URL-decoded
     * fields, the raw string is kept if decoding throws, because the first assignment has already
     * happened.
     */
    public void parseProfile(JSONObject attrs) {
        try {
            username = attrs.getString("username");
        } catch (Exception e) {}
        try {
            firstName = attrs.getString("f_name");
        } catch (Exception e) {}
        try {
            profilePicture = attrs.getString("profile_picture");
            profilePicture = URLDecoder.decode(profilePicture, "UTF-8");
        } catch (Exception e) {}
        try {
            sign = attrs.getString("sign");
            sign = URLDecoder.decode(sign, "UTF-8");
        } catch (Exception e) {}
        try {
            if (attrs.has("bio")) {
                bio = attrs.getString("bio");
                bio = URLDecoder.decode(bio, "UTF-8");
            }
        } catch (Exception e) {}
        try {
            hobby = attrs.getString("hobby");
            hobby = URLDecoder.decode(hobby, "UTF-8");
        } catch (Exception e) {}
        try {
            cover = attrs.getString("cover");
        } catch (Exception e) {}
        try {
            dob = attrs.getString("dob");
            // Called to normalise dob: a decimal string is rewritten as a truncated integer, and
            // the returned age is not stored.
            formatDob();
        } catch (Exception e) {}
        try {
            gender = attrs.getString("gender");
        } catch (Exception e) {}
    }
}
