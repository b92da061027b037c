package com.galmelin.instamessage.free.alert;

import android.content.Context;
import android.content.Intent;

import com.tormerio.gcm.GCMBroadcastReceiver;

/**
 * The app's GCM receiver (declared in the manifest): registration and retry stay with the push
 * library; pushes of the push framework (with "GCMType") go to its alert screens, and the app's
 * own pushes to PushHandler.
 */
public class GcmPushReceiver extends GCMBroadcastReceiver {

    @Override
    protected void onMessage(Context context, Intent intent) {
        if (intent.getExtras() != null && intent.getExtras().getString("GCMType") != null) {
            super.onMessage(context, intent);
        } else {
            PushHandler.handlePush(context, intent);
        }
    }
}
