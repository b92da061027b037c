/*
 * Instagram account whose JSON form is built from credentials. setCredentials stores the session
 * id, client id and auth code, then rebuilds the payload and caches it in the inherited json
 * field, which toJson returns. Before that first call toJson yields null.
 */
package com.tormerio.account.instagram;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tormerio.account.base.BaseAccount;
import com.tormerio.account.type.AccountType;
import com.tormerio.account.type.InstagramAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramAccountImpl extends BaseAccount implements InstagramAccount {
    protected String authClientId;
    protected String authCode;

    public InstagramAccountImpl(Context context) {
        super(context);
    }

    @Override
    public AccountType getType() {
        return AccountType.INSTAGRAM;
    }

    @SuppressLint("DefaultLocale")
    private JSONObject buildPayload()
    {
        // This local shadows the inherited json field; setCredentials copies the returned object
        // into that field.
        JSONObject json = new JSONObject();

        try {
            if (sessionId != null) {
                json.put("sid", sessionId);
            }
            json.put("acnt_typ", getType().getLowerName());
            json.put("client_verified", 0);
            if ( authCode != null )
            {
                json.put("auth_code", authCode);
            }
            if ( lastModified != null )
            {
                json.put("lst_md_tm", lastModified);
            }
            // Unlike the other optional keys, this one is put without a null check; with org.json
            // a null value removes the key, so a null authClientId leaves it out.
            json.put("auth_client_id", authClientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void setCredentials(String sessionId, String authClientId, String authCode)
    {
        this.sessionId = sessionId;
        this.authClientId = authClientId;
        this.authCode = authCode;
        json = buildPayload();
    }
}
