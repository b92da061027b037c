/*
 * Summary of one linked account that stores the type as its lowercase name and serialises with
 * putOpt, which omits any null field.
 */
package com.tormerio.account.sync;

import com.tormerio.account.type.AccountType;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo {

    private String sessionId;
    private String accountType;
    private String userName;

    public AccountInfo(String sessionId, AccountType accountType, String userName) {
        this.sessionId = sessionId;
        this.accountType = accountType.getLowerName();
        this.userName = userName;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Example: ("s1", GOOGLE, null) gives {"sid":"s1","acnt_typ":"google"}, with no usr_nm
            // key.
            json.putOpt("sid", sessionId);
            json.putOpt("acnt_typ", accountType);
            json.putOpt("usr_nm", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
