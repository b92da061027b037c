package com.galmelin.instamessage.free.core.account;

import android.os.Looper;

import com.tormerio.account.api.AccountAction;
import com.tormerio.account.api.AccountBase;
import com.tormerio.account.api.ActionDataHandler;
import com.tormerio.util.Logger;
import com.tormerio.profile.UserProfile;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Handles the "profile" part of an account action. It sends an empty body and rebuilds
 * manager.profile from the reply.
 */
class AccountManager$3 implements ActionDataHandler {
    final /* synthetic */ AccountManager manager;

    AccountManager$3(AccountManager accountManager) {
        this.manager = accountManager;
    }

    @Override
    public JSONObject buildRequestData(AccountAction accountAction) {
        return new JSONObject();
    }

    @Override
    public void handleResponse(AccountAction accountAction, JSONObject jsonObject) {
        boolean isMainThread = false;
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            isMainThread = true;
        }
        Logger.log("afterRequest profile:" + jsonObject + " thread:" + Thread.currentThread().getName() + " =MainLooper?" + isMainThread);
        // Any exception, such as a null account info or a reply access$2600 can't read, is only
        // logged. Since the assignment comes last, manager.profile then keeps its previous value.
        try {
            AccountBase accountInfo = com.tormerio.account.base.api.AccountManager.getDefaultInstance().getAccountInfo();
            HashMap profileMap = AccountManager.access$2600(this.manager, jsonObject);
            // The profile combines the current account's mid with the map read from the reply.
            this.manager.profile = new UserProfile(AccountManager.access$2100(this.manager, accountInfo.getMid(), profileMap));
        } catch (Exception e) {
            Logger.log("afterRequest err:" + e.getMessage());
        }
    }

    @Override
    public String getJsonKey(AccountAction accountAction) {
        return "profile";
    }
}
