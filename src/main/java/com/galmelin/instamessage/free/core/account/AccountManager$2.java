package com.galmelin.instamessage.free.core.account;

import android.os.Looper;

import com.tormerio.account.api.AccountAction;
import com.tormerio.account.api.ActionDataHandler;
import com.tormerio.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the "assets" part of an account action by building its request body and keeping the
 * reply.
 */
class AccountManager$2 implements ActionDataHandler {
    final /* synthetic */ AccountManager manager;

    AccountManager$2(AccountManager accountManager) {
        this.manager = accountManager;
    }

    @Override
    public JSONObject buildRequestData(AccountAction accountAction) {
        Logger.log(" thread:" + Thread.currentThread().getName() + " =MainLooper?" + (Thread.currentThread() == Looper.getMainLooper().getThread()));
        JSONObject jsonObject = new JSONObject();
        try {
            ArrayList list = new ArrayList<>();
            // The request always carries an empty "basic" array. A JSONException is swallowed, and
            // the object is then returned without that key.
            jsonObject.putOpt("basic", new JSONArray(list));
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    @Override
    public void handleResponse(AccountAction accountAction, JSONObject jsonObject) {
        Logger.log("afterRequest assets:" + jsonObject + " thread:" + Thread.currentThread().getName() + " =MainLooper?" + (Thread.currentThread() == Looper.getMainLooper().getThread()));
        // The reply replaces manager.assets as it is, null included, on whatever thread makes the
        // call.
        this.manager.assets = jsonObject;
    }

    @Override
    public String getJsonKey(AccountAction accountAction) {
        return "assets";
    }
}
