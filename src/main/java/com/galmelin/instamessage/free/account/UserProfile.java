/*
 * Holds one user's profile: shared sync-model fields in attributes, plus app-side counts, flags
 * and location in public fields. The fields are filled from three sources. parseFromJson handles
 * server profiles and also walks nested "attributes", "attrs" and "user" objects; parseUserObject
 * reads the social user object; loadFromCursor reads locally stored friends. Each field is read in
 * its own try, so a missing or malformed key leaves only that field unchanged. Values of -1, null
 * or Double.MAX_VALUE mark data never received, and getDisplayBio, isPremium and getDistanceText
 * derive display values from the fields.
 */
package com.galmelin.instamessage.free.account;

import android.database.Cursor;
import android.text.TextUtils;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.data.sync.model.Platform;
import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.media.AppUtils;
import com.tormerio.account.type.AccountType;

import java.io.Serializable;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfile implements Serializable {

    /**
     * Set from "time" in parseFromJson and stays 0 when that key is absent.
     */
    public long time;
    /**
     * parseFromJson can run this up to three times (top level, "attributes", "attrs"), and each
     * later object overwrites earlier values. An object without "profile_badge" or "pa_expires"
     * resets those to 0. So a badge of 1 from the top level becomes 0 if a nested "attributes"
     * object lacks both keys.
     */
    private void parseProfileAttributes(JSONObject jsonObject) {
        // Shared fields are filled first; the dob handling below then replaces attributes.dob.
        attributes.parseProfile(jsonObject);
        if (jsonObject.has("dob")) {
            try {
                String dob = jsonObject.getString("dob");
                attributes.dob = dob;
                if (!TextUtils.isEmpty(dob)) {
                    // A numeric text such as "25.0" is truncated to "25". If parsing fails,
                    // attributes.dob keeps the raw string assigned just above.
                    if (dob.contains(".")) {
                        double dobDouble = Double.parseDouble(dob);
                        attributes.dob = String.valueOf((int)dobDouble);
                    }
                }
            } catch (Exception e) {

            }
        }
        if (jsonObject.has("city")) {
            try {
                String cityString = jsonObject.getString("city");
                if (cityString.length() != 0) {
                    try {
                        // If decoding fails, the raw string is kept and still parsed as JSON
                        // below.
                        cityString = URLDecoder.decode(cityString);
                    } catch (Exception e){

                    }
                    // cityJson is only parsed for users other than the logged-in one; for the own
                    // profile it is left as it was. If attributes.uid is null, the call throws and
                    // the outer catch clears cityJson.
                    if (!attributes.uid.equals(AccountManager.getProfile().attributes.uid)) {
                        cityJson = new JSONObject(cityString);
                    }
                } else {
                    // An empty "city" clears any earlier city data.
                    cityJson = null;
                }
            } catch (Exception e) {
                cityJson = null;
            }
        }

        if (jsonObject.has("follows")) {
            try {
                follows = jsonObject.getInt("follows");
            } catch (Exception e) {

            }
        }
        if (jsonObject.has("followed_by")) {
            try {
                followedBy = jsonObject.getInt("followed_by");
            } catch (Exception e) {

            }
        }
        if (jsonObject.has("privacy")) {
            try {
                privacy = jsonObject.getInt("privacy");
            } catch (Exception e) {

            }
        }

        if (jsonObject.has("last_media_time")) {
            try {
                lastMediaTime = jsonObject.getLong("last_media_time");
            } catch (Exception e) {

            }
        }

        if (jsonObject.has("profile_badge")) {
            try {
                profileBadge = jsonObject.getInt("profile_badge");
            } catch (Exception e) {

            }
        } else {
            // An object without "profile_badge" resets the badge to 0.
            profileBadge = 0;
        }

		if (jsonObject.has("audio_length")) {
            try {
                audioLength = (float)jsonObject.optDouble("audio_length");
            } catch (Exception e) {

            }
        }
		if (jsonObject.has("audio_signature_url")) {
            try {
                audioSignatureUrl = jsonObject.getString("audio_signature_url");
            } catch (Exception e) {

            }
        }

        // An expiry replaces the whole badge value with 1 while server time is at or before
        // paExpires, and with 0 after. For example, server time 1000 with paExpires 1500 gives 1.
        // A non-numeric value throws before the badge is touched.
        if (jsonObject.has("pa_expires")) {
            try {
                paExpires = jsonObject.getLong("pa_expires");
                long timeNow = AccountManager.getServerTime();
                if (timeNow <= paExpires){
                    profileBadge = 1;
                } else {
                    profileBadge = 0;
                }
            } catch (Exception e){

            }
        }else {
            paExpires = 0;
        }
    }

    /**
     * Copies the main account's "mid" into attributes and scans "subAccounts" for Instagram-type
     * entries. Each match overwrites attributes.platform and attributes.uid, so the last matching
     * entry wins. It runs after the attribute parsing in parseFromJson, so a matching
     * sub-account's "3rdId" replaces the uid read earlier.
     */
    private void parseSubAccounts(JSONObject jsonObject) {
        if (!jsonObject.isNull("mainAccount")){
            JSONObject mainAccount = null;
            try {
                mainAccount = jsonObject.getJSONObject("mainAccount");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If "mainAccount" is not an object or lacks "mid", attributes.mid is still assigned,
            // with this empty default.
            String mid = "";
            try {
                mid = mainAccount.getString("mid");
            } catch (Exception e) {

            }
            attributes.mid = mid;
        }
        if (jsonObject.has("subAccounts")){
            JSONArray subAccounts = jsonObject.optJSONArray("subAccounts");
            // optJSONObject returns null for an index with no object, and the null check below
            // skips it.
            for (int i = 0;subAccounts != null && i <= subAccounts.length(); i++){
                JSONObject subJbAccount = subAccounts.optJSONObject(i);
                if (subJbAccount != null){
                    // optString returns an empty string for a missing "social_type", which does
                    // not match.
                    if (TextUtils.equals(subJbAccount.optString("social_type"), AccountType.INSTAGRAM.toString())){
                        attributes.platform = Platform.INSTAGRAM;
                        attributes.uid = subJbAccount.optString("3rdId");
                    }
                }
            }
        }
    }

    /**
     * Friends show attributes.bio, which comes from the sync model. Everyone else shows the bio
     * read by parseUserObject. A null isFriend counts as not a friend.
     */
    public String getDisplayBio() {
        String bio = null;
        if (isFriend != null && isFriend) {
            if (attributes != null) {
                bio = attributes.bio;
            }
        } else {
            bio = this.bio;
        }
        return bio;
    }

    /**
     * Each column is read in its own try, so a column that cannot be read skips only that field.
     * Integer flag columns mean true only when they hold 1.
     */
    public void loadFromCursor(Cursor cursor) {
        try {
            attributes.uid = cursor.getString(cursor.getColumnIndex("userID"));
        } catch (Exception e) {

        }
        try {
            attributes.username = cursor.getString(cursor.getColumnIndex("username"));
        } catch (Exception e) {

        }
        try {
            attributes.firstName = cursor.getString(cursor.getColumnIndex("fullname"));
        } catch (Exception e) {

        }
        try {
            attributes.profilePicture = cursor.getString(cursor.getColumnIndex("profileURL"));
        } catch (Exception e) {

        }
        try {
            isInstaMsgGroup = cursor.getInt(cursor.getColumnIndex("instaMsgGroup")) == 1;
        } catch (Exception e) {

        }
        try {
            isNewFriend = cursor.getInt(cursor.getColumnIndex("isNewFriend")) == 1;
        } catch (Exception e) {

        }
        try {
            isBlocked = cursor.getInt(cursor.getColumnIndex("isBlocked")) == 1;
        } catch (Exception e) {

        }
        try {
            blockIndex = cursor.getInt(cursor.getColumnIndex("blockIndex"));
        } catch (Exception e) {

        }
        try {
            profileBadge = cursor.getInt(cursor.getColumnIndex("profileBadge"));
        } catch (Exception e) {

        }
        try {
            audioSignatureUrl = cursor.getString(cursor.getColumnIndex("audioURL"));
        } catch (Exception e) {

        }
        try {
            audioLength = cursor.getFloat(cursor.getColumnIndex("audioLength"));
        } catch (Exception e) {

        }
        // Set unconditionally: every profile loaded from a row counts as a friend, which makes
        // getDisplayBio use attributes.bio.
        isFriend = true;
    }

    /**
     * Reads the social user object into this profile. If "counts" is missing, the method returns
     * before the counts, so mediaCount, follows and followedBy keep their values (-1 on a new
     * profile). updateUserInfo relies on that -1 to skip count updates.
     */
    public void parseUserObject(JSONObject user) {
        if (user == null) {
            return;
        }
        try {
            attributes.uid = user.getString("id");
        } catch (Exception e) {

        }
        try {
            bio = user.getString("bio");
        } catch (Exception e) {

        }
        try {
            attributes.username = user.getString("username");
        } catch (Exception e) {

        }
        try {
            attributes.firstName = user.getString("full_name");
        } catch (Exception e) {

        }
        try {
            attributes.profilePicture = user.getString("profile_picture");
        } catch (Exception e) {

        }
        JSONObject countObject;
        try {
            countObject = user.getJSONObject("counts");
        } catch (Exception e1) {
            return;
        }
        try {
            mediaCount = countObject.getInt("media");
        } catch (Exception e) {

        }
        try {
            follows = countObject.getInt("follows");
        } catch (Exception e) {

        }
        try {
            followedBy = countObject.getInt("followed_by");
        } catch (Exception e) {

        }
    }

    /**
     * Fields are applied in order: uid, top-level attributes, nested "attributes" and "attrs", the
     * "user" object, sub-accounts, then times and location. Later steps overwrite earlier ones.
     * Any key that is missing or malformed leaves its field untouched, which lets a stored profile
     * be merged in place.
     */
    public void parseFromJson(JSONObject jsonObject) {

        try {
            attributes.uid = jsonObject.getString("uid");
        } catch (Exception e) {

        }
        parseProfileAttributes(jsonObject);
        if (jsonObject.has("attributes")) {
            try {
                parseProfileAttributes(jsonObject.getJSONObject("attributes"));
            } catch (Exception e) {

            }
        }
        if (jsonObject.has("attrs")) {
            try {
                parseProfileAttributes(jsonObject.getJSONObject("attrs"));
            } catch (Exception e) {

            }
        }
        if (jsonObject.has("user")) {
            JSONObject userObject;
            try {
                userObject = jsonObject.getJSONObject("user");
            } catch (Exception e) {
                userObject = null;
            }
            if (userObject != null) {
                parseUserObject(userObject);
            }
        }

        if (jsonObject.has("mainAccount")){
            parseSubAccounts(jsonObject);
        }

        try {
            // The value is read as text and then parsed as a long; a failure keeps the previous
            // value.
            lastMsgSendTime = Long.parseLong(jsonObject.getString("lastMsgSendTime"));
        } catch (Exception e) {
        }

        try {
            lastActiveTime = Long.parseLong(jsonObject.getString("lastActiveTime"));
        } catch (Exception e) {
        }

        try {
            // Without "lat" and "lng", a new profile keeps Double.MAX_VALUE as its not-set marker.
            latitude = jsonObject.getDouble("lat");
        } catch (Exception e) {

        }
        try {
            longitude = jsonObject.getDouble("lng");
        } catch (Exception e) {

        }
        try {
            time = jsonObject.getLong("time");
        } catch (Exception e) {
        }
    }

    /**
     * Tests bit 0 only, so a badge of 3 is premium and a badge of 2 is not.
     */
    public boolean isPremium(){
        return (profileBadge & 0x1) != 0;
    }

    /**
     * A negative distance, including the default -1.0, gives an empty string. Distance is divided
     * by 1.609344 (kilometres per mile) for the US country setting. For example, 16.09344 becomes
     * "10.00mi", and 1000 miles or more drops the decimals, so 1234.6 becomes "1235mi". Other
     * locales keep the raw value, formatted with 0 or 2 decimals around the same 1000 threshold,
     * inside the explore_item_distance_unit string.
     */
    public String getDistanceText() {
        String strDistance;
        if (distance < 0.0) {
            strDistance = "";
        } else {
            if (Locale.getDefault().getCountry().equals("US")) {
                double miles = distance / 1.609344;
                if (miles >= 1000) {
                    DecimalFormat df = new DecimalFormat("0mi");
                    strDistance = df.format(miles);
                } else {
                    DecimalFormat df = new DecimalFormat("0.00mi");
                    strDistance = df.format(miles);
                }
            } else {
                String formatDis = distance >= 1000 ? AppUtils.formatDecimal(distance, 0)
                        : AppUtils.formatDecimal(distance, 2);
                strDistance = String.format(IMApplication.getInstance().getString(R.string.explore_item_distance_unit), formatDis);
            }
        }
        return strDistance;
    }

    public UserProfile() {
        super();
    }

    /**
     * Shared sync-model record. Most parsers write uid, names, picture and similar fields here
     * instead of into this class.
     */
    public com.galmelin.instamessage.free.data.sync.model.UserProfile attributes = new com.galmelin.instamessage.free.data.sync.model.UserProfile();

    /**
     * The three counts use -1 until a "counts" object or profile attribute supplies a value.
     */
    public int mediaCount = -1;
    public int follows = -1;
    public int followedBy = -1;
    /**
     * Three states: null means unknown, and only loadFromCursor sets it to true in this file.
     */
    public Boolean isFriend = null;
    public int privacy = -1;
    public int blockIndex = -1;
    public Boolean isBlocked = null;
    public Boolean isInstaMsgGroup = null;
    public boolean isNewFriend = false;
    /**
     * Bit flags, where bit 0 marks premium; pa_expires can replace the whole value with 0 or 1.
     */
    public int profileBadge;
    public float audioLength;
    public String audioSignatureUrl;
    public long paExpires;

    public double rawDistance;
    public long lastMsgSendTime;
    public long lastActiveTime;
    public long lastMediaTime;

    public String bio;

    /**
     * Starts at NOTDEAL for every new profile.
     */
    public DisplayState displayState = DisplayState.NOTDEAL;
    /**
     * Negative means no distance; getDistanceText then shows nothing.
     */
    public double distance = -1.0;
    public JSONObject cityJson = null;
    /**
     * Double.MAX_VALUE marks a coordinate that was never received.
     */
    public double latitude = Double.MAX_VALUE;
    public double longitude = Double.MAX_VALUE;


}
