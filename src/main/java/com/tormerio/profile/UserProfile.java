package com.tormerio.profile;

import java.util.Date;

import org.json.JSONObject;

/**
 * Keeps the given JSONObject by reference. Every getter reads it on each call, so later edits to
 * json are visible.
 */
public class UserProfile {
    /**
     * Profile field JSONObject, which contains several fields. The names are as follows:
     * <ul>
     * <li><code>usr_nm</code>: Stands for "user name".</li>
     * <li><code>gndr_s</code>: Stands for "gender source".</li>
     * <li><code>gndr_v</code>: Stands for "gender value".</li>
     * <li><code>brth_s</code>: Stands for "birthday source".</li>
     * <li><code>brth_v</code>: Stands for "birthday value".</li>
     * <li><code>ptrt</code>: Stands for "portrait".</li>
     * <li><code>cvr</code>: Stands for "cover".</li>
     * <li><code>voc</code>: Stands for "voice".</li>
     * <li><code>voc_duration</code>: Stands for "voice duration".</li>
     * <li><code>fl_nm</code>: Stands for "full name".</li>
     * <li><code>abtme</code>: Stands for "about me".</li>
     * <li><code>intrst</code>: Stands for "interest".</li>
     * <li><code>sgntur</code>: Stands for "signature".</li>
     * </ul>
     */
    public JSONObject json;

    public UserProfile(JSONObject json) {
        this.json = json;
    }

    private int readInt(String key) {
        // A missing or non-numeric field yields -1, which the fromValue methods map to NO_VALUE.
        return json.optInt(key, -1);
    }
    private Date readDate(String key) {
        // Long.MIN_VALUE marks an absent field. Any other value is treated as epoch milliseconds.
        long value = json.optLong(key, Long.MIN_VALUE);
        return (value == Long.MIN_VALUE) ? null : new Date(value);
    }
    private Double readDouble(String key) {
        // optDouble returns NaN for a missing or non-numeric field, and that is turned into null.
        Double value = json.optDouble(key);
        return (value.isNaN()) ? null : value;
    }

    public String getUserName() {
        // Returns null when the field is absent. The cast throws if the stored value is not a
        // String.
        return (String) json.opt("usr_nm");
    }

    public Gender getGender() {
        return Gender.fromValue(readInt("gndr_v"));
    }
    /**
     * Returns {@link #getGender()} if {@link #getGenderSource()} returns {@link GenderSource#INPUT},
     * i.e. when you can trust the gender category.
     * Otherwise {@link Gender#NO_VALUE} is returned.
     */
    public Gender getReliableGender() {
        // An unknown source code gives null, which never equals INPUT, so NO_VALUE is returned.
        return (getGenderSource() == GenderSource.INPUT) ? getGender() : Gender.NO_VALUE;
    }
    public GenderSource getGenderSource() {
        return GenderSource.fromValue(readInt("gndr_s"));
    }

    public String getPortrait() {
        // optString returns an empty string rather than null when the field is absent.
        return json.optString("ptrt");
    }

    public String getFullName() {
        return json.optString("fl_nm");
    }

    public Date getBirthday() {
        return readDate("brth_v");
    }
    /**
     * Returns {@link #getBirthday()} if {@link #getBirthdaySource()} returns {@link BirthdaySource#INPUT},
     * i.e. when you can trust the birthday value.
     * Otherwise {@code null} is returned.
     */
    public Date getReliableBirthday() {
        return (getBirthdaySource() == BirthdaySource.INPUT) ? getBirthday() : null;
    }
    public BirthdaySource getBirthdaySource() {
        return BirthdaySource.fromValue(readInt("brth_s"));
    }

    public String getCoverPhoto() {
        return json.optString("cvr");
    }

    public String getVoiceIntro() {
        return json.optString("voc");
    }
    public Double getVoiceDuration() {
        return readDouble("voc_duration");
    }

    public String getAboutMe() {
        return json.optString("abtme");
    }

    public String getInterests() {
        return json.optString("intrst");
    }

    public String getSignature() {
        return json.optString("sgntur");
    }
}
