package com.galmelin.instamessage.free.activity;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Data must be a HashMap holding "context" and "intent". For each intent that isn't a new outgoing
 * call, the same listener object is passed to listen.
 */
class OutgoingCallObserver implements Observer {
    final MainTabsController owner;
    private CallStateListener callStateListener;
    OutgoingCallObserver(MainTabsController o) {
        owner = o;
    }
    @Override
    public void update(Observable observable, Object data) {
        final Context mContext = (Context) ((HashMap) data).get("context");
        Intent intent = (Intent) ((HashMap) data).get("intent");
        if (!intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            TelephonyManager telephoneManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (callStateListener == null) {
                callStateListener = new CallStateListener(this);
            }
            telephoneManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
