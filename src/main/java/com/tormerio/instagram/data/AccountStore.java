package com.tormerio.instagram.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tormerio.account.util.EncryptionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStore {
    // singleton pattern
    private static AccountStore instance;

    private Context context;
    // loaded account credentials.
    private List accounts;

    private int indexOfUser(JSONArray users, String userId) {
        for (int i = 0; i < users.length(); i++) {
            JSONObject jo = users.optJSONObject(i);
            if (jo != null
                    && jo.optString("user_id") != null
                    && jo.optString("user_id").equals(userId)) {
                return i;
            }
        }
        return -1;
    }

    protected AccountStore (Context context) {
        this.context = context;
        this.accounts = new ArrayList();
    }

    /**
     * Get currently initialized AccountStore instance.
     * @return the instance, or null if not initialized.
     */
    public static synchronized AccountStore peekInstance () {
        return instance;
    }

    public static synchronized AccountStore getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Save account list to shared preferences.
     * @param array account information to be saved. can be null. null will clear current account list.
     */
    private void saveAccounts (JSONArray array) {
        if (array == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            sharedPreferences.edit().remove("instagram_sdk_insta_users").commit();
        } else {
            String contents = EncryptionUtils.encryptString(array.toString());
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("instagram_sdk_insta_users", contents).commit();
        }
    }

    /**
     * Replace account credential in cache, or append it if no account with the same user id is cached.
     * @param u
     */
    private void upsertAccount (AccountCredentials u) {
        for (Iterator i = accounts.iterator(); i.hasNext(); ) {
            AccountCredentials ac = (AccountCredentials) i.next();
            if (ac.getUserId().equals(u.getUserId())) {
                int index = accounts.indexOf(ac);
                accounts.remove(ac);
                accounts.add(index, u);
                return;
            }
        }
        accounts.add(u);
    }

    /**
     * Load accounts from shared preferences.
     * @return accounts saved
     */
    private JSONArray loadAccounts () {
        JSONArray array;
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String content = sharedPreferences.getString("instagram_sdk_insta_users", null);

        if (content == null) {
            // nothing saved yet: start with an empty account list.
            array = new JSONArray();
        } else {
            try {
                content = EncryptionUtils.decryptString(content);
                array = TextUtils.isEmpty(content) ? new JSONArray() : new JSONArray(content);
            } catch (Exception e) {
                e.printStackTrace();
                array = new JSONArray();
            }
        }

        return array;
    }

    /**
     * Find out account by user id.
     * @param userId user id to lookup
     * @return account information if found, or null if not found
     */
    public AccountCredentials findAccount (String userId) {
        AccountCredentials u = null;
        for (Iterator i = accounts.iterator(); i.hasNext(); ) {
            AccountCredentials ac = (AccountCredentials) i.next();

            if (ac.getUserId().equals(userId)) {
                u = ac;
                break;
            }
        }
        return u;
    }

    /**
     * Save account information. If an account with same user id has already been saved, replace the old one.
     * @param u account to add.
     */
    public void saveAccount (AccountCredentials u) {
        if (u == null) {
            return;
        }
        upsertAccount(u);
        JSONArray array = loadAccounts();
        int index = indexOfUser(array, u.getUserId());

        try {
            if (index >= 0) {
                array.put(index, u.toJson());
            } else {
                array.put(u.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        saveAccounts(array);
    }

    public void reloadAccounts () {
        accounts = new ArrayList();

        JSONArray array = loadAccounts();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.optJSONObject(i);
            if (jo != null) {
                AccountCredentials u = new AccountCredentials(jo);
                accounts.add(u);
            }
        }
    }
}
