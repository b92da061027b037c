/*
 * Phone-state listener created by OutgoingCallObserver. Each time the call state turns to ringing,
 * it ends the "Receive_Calls" timed analytics event; other states only reach the base class.
 */
package com.galmelin.instamessage.free.activity;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.galmelin.instamessage.free.account.FlurryReporter;

class CallStateListener extends PhoneStateListener {
    final OutgoingCallObserver parent;
    CallStateListener(OutgoingCallObserver p) {
        parent = p;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            FlurryReporter.endEvent("Receive_Calls");
        }
    }
}
