package com.tormerio.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.tormerio.event.DeviceTokenEvent;
import com.tormerio.event.EventManager;
import com.tormerio.push.GcmRegistrar;
import com.tormerio.util.Logger;

/**
 * Receives the GCM intents (declared in the manifest for REGISTRATION and RECEIVE with the
 * c2dm SEND permission; registered at runtime by GcmRegistrar for RETRY).
 * - REGISTRATION: a new registration id is stored as the "Android" token and announced as a
 *   DeviceTokenEvent; a failed registration is retried later with a doubling back-off.
 * - RETRY: sends the registration again.
 * - RECEIVE: onMessage; pushes of the push framework (with "GCMType") open HSPushActivitySub.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "GCMBroadcastReceiver";

    private static final String TOKEN_TYPE = "Android";

    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_RETRY = "com.google.android.gcm.intent.RETRY";
    private static final String EXTRA_SENDER = "sender";

    /** The sender ids of the last registration, for a retry. */
    private static String lastSenderIds;

    public static void setSenderIds(String senderIds) {
        lastSenderIds = senderIds;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.log(TAG, "received " + action);
        if (ACTION_REGISTRATION.equals(action)) {
            onRegistration(context, intent);
        } else if (ACTION_RETRY.equals(action)) {
            String senderIds = intent.getStringExtra(EXTRA_SENDER);
            if (senderIds == null) {
                senderIds = lastSenderIds;
            }
            if (senderIds != null) {
                GcmRegistrar.sendRegistrationIntent(context, senderIds.split(","));
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        }
    }

    private void onRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        if (registrationId != null) {
            GcmRegistrar.resetBackoff(context);
            GcmRegistrar.saveToken(context, TOKEN_TYPE, registrationId);
            GcmRegistrar.saveRegistrationState(context);
            EventManager.getInstance().dispatch(new DeviceTokenEvent(registrationId));
        } else if (intent.getStringExtra("unregistered") != null) {
            GcmRegistrar.saveToken(context, TOKEN_TYPE, null);
        } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
            int backoff = GcmRegistrar.getBackoff(context);
            Logger.log(TAG, "registration failed (" + error + "), retrying in " + backoff + " ms");
            Intent retry = new Intent(ACTION_RETRY);
            retry.setPackage(context.getPackageName());
            retry.addCategory(context.getPackageName());
            retry.putExtra(EXTRA_SENDER, lastSenderIds);
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, retry,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, pending);
            GcmRegistrar.setBackoff(context, backoff * 2);
        } else {
            Logger.error(TAG, "registration failed: " + error);
        }
    }

    /**
     * A push message. Pushes of the push framework (extras with "GCMType") are shown by
     * HSPushActivitySub; the app handles its own pushes by overriding this in the receiver it declares.
     */
    protected void onMessage(Context context, Intent intent) {
        if (intent.getExtras() != null && intent.getExtras().getString("GCMType") != null) {
            Intent i = new Intent();
            i.setClassName(context, "com.tormerio.apps.framework.sub.HSPushActivitySub");
            i.putExtra("iHSPushTag", intent.getExtras());
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            Logger.log(TAG, "push message " + intent.getExtras());
        }
    }
}
