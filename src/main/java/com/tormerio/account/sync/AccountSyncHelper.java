package com.tormerio.account.sync;

import android.content.Context;

import com.tormerio.account.api.AccountManager;
import com.tormerio.account.api.SessionState;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSyncHelper {

    /**
     * Stores the main account and its sub accounts as a valid session when no session exists yet.
     *
     * @param context     the context.
     * @param mainAccount the main account's mid.
     * @param sessionId   the session id.
     * @param pnToken     the push notification settings.
     * @param subAccounts the sub accounts to be synced.
     * @return true if a new session was stored, false otherwise.
     */
    public static boolean syncAccounts(Context context, String mainAccount, String sessionId, String pnToken, List subAccounts) {
        boolean saveSessionSuccess = false;

        if (mainAccount != null && sessionId != null) {
            JSONObject object = new JSONObject();
            try {
                JSONObject main_account = new JSONObject();
                main_account.put("mid", mainAccount);
                main_account.put("sesn_id", sessionId);

                if (pnToken != null) {
                    main_account.put("psh_ntfctn_set", pnToken);
                }
                object.put("main_account", main_account);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            try {
                JSONArray sub_accounts = new JSONArray();
                Iterator iterator = subAccounts.iterator();
                while (iterator.hasNext()) {
                    AccountInfo accountInfo = (AccountInfo) iterator.next();
                    sub_accounts.put(accountInfo.toJson());
                }
                object.put("sub_accounts", sub_accounts);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            if (AccountManager.getDefaultInstance() == null || AccountManager.getDefaultInstance().getAccountInfo() == null) {
                com.tormerio.account.AccountInfo session = new com.tormerio.account.AccountInfo(context, object);
                session.saveSessionState(SessionState.VALID);
                session.save();

                if (AccountManager.getDefaultInstance() != null) {
                    com.tormerio.account.AccountManager.getCachedInstance().setSession(session);
                }
                saveSessionSuccess = true;
            }
        }

        return saveSessionSuccess;
    }
}
