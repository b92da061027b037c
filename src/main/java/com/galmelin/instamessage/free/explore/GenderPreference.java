/*
 * Holds the gender chosen for the explore filter, starting at DEFAULT, and loads or stores it
 * through AccountManager.
 */
package com.galmelin.instamessage.free.explore;

import org.json.JSONObject;

import com.galmelin.instamessage.free.account.AccountManager;

public class GenderPreference {

    private Gender gender;

    public GenderPreference() {
        gender = Gender.DEFAULT;
    }

    public static GenderPreference fromCurrentUser() {
        GenderPreference g = new GenderPreference();
        g.setGender(AccountManager.getExploreFilterGender());
        return g;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    /**
     * Compares the enum values by identity; a null reference never matches.
     */
    public boolean matches(GenderPreference reference) {
        return reference != null && this.getGender() == reference.getGender();
    }

    /**
     * True for DEFAULT regardless of profile state, otherwise only when the account's profile is
     * complete.
     */
    public boolean isUnrestricted() {
        return (gender == Gender.DEFAULT) ||
                (AccountManager.isProfileComplete());
    }

    public void save() {
        AccountManager.setExploreFilterGender(this.gender);
    }

    public JSONObject toJson(){
        JSONObject jo = new JSONObject();
        // If gender is null the resulting exception is caught here and an empty object is
        // returned.
        try {
            jo.put("gender", String.valueOf(gender.code));
        } catch (Exception e) {}
        return jo;
    }


}
