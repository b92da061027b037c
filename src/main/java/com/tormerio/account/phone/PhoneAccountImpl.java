/*
 * Phone account that holds verification state and the auth URL offered for each AuthMethod.
 * parseAuthUrls rebuilds the URL map from a server array. toJson ignores the inherited json field
 * and builds a new object from the current fields on every call.
 */
package com.tormerio.account.phone;

import android.content.Context;

import com.tormerio.account.base.BaseAccount;
import com.tormerio.account.type.AccountType;
import com.tormerio.account.type.AuthMethod;
import com.tormerio.account.type.PhoneAccount;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneAccountImpl extends BaseAccount implements PhoneAccount {
    private HashMap authUrls;
    private HashMap authMethodUrls;
    private String phoneSessionId;
    private String authToken;
    private int needVerify;
    private int clientVerified;
    public PhoneAccountImpl(Context context) {
        super(context);
        authUrls = new HashMap();
        authMethodUrls = new HashMap();
    }

    @Override
    public AccountType getType() {
        return AccountType.PHONE;
    }

    /**
     * Example: [{"auth_type":"upsms","auth_url":"u1"}] yields {SMS_MO: u1}. A null array throws
     * NullPointerException at length().
     */
    public void parseAuthUrls(JSONArray response) {
        authUrls = new HashMap();
        for (int i = 0; i < response.length(); i++) {

            // The try is per element, so an entry missing auth_type or auth_url is logged and
            // skipped. Unknown types are ignored, and a repeated type keeps the last URL.
            try {
                JSONObject calling = response.getJSONObject(i);
                String authType = calling.getString("auth_type");
                String authUrl = calling.getString("auth_url");
                if (authType.equals("sms")) {
                    authUrls.put(AuthMethod.SMS_MT, authUrl);
                } else if (authType.equals("upsms")) {
                    authUrls.put(AuthMethod.SMS_MO, authUrl);
                } else if (authType.equals("upmms")) {
                    authUrls.put(AuthMethod.MMS_MO, authUrl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try {
            json.put("acnt_typ", "phone");
            json.put("need_verify", needVerify);
            json.put("client_verified", clientVerified);
            // A null phoneSessionId removes the sid key under org.json put rules; the two ints are
            // 0 when never set.
            json.put("sid", phoneSessionId);
            if (authToken != null) {
                    json.put("auth_token", authToken);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
