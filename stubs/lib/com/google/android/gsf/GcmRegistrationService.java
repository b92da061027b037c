// Stand-in for the GCM registration service of Google Services Framework (package
// com.google.android.gsf, action com.google.android.c2dm.intent.REGISTER), which is not part of
// this build. It answers a REGISTER request (extras "app": the caller's PendingIntent, "sender":
// the sender ids) with the REGISTRATION broadcast GCM sends: a registration_id that stays the same
// for one app and sender list. A host that runs the app (e.g. under Robolectric) hands it the
// REGISTER intents the app starts; nothing is sent over the network.
package com.google.android.gsf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class GcmRegistrationService extends IntentService {

    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    public GcmRegistrationService() {
        super("GcmRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_REGISTER.equals(intent.getAction())) {
            register(this, intent);
        }
    }

    /** Answers one REGISTER intent from an app with its REGISTRATION broadcast. */
    public static void register(Context context, Intent request) {
        PendingIntent app = request.getParcelableExtra("app");
        String appPackage = app != null ? app.getCreatorPackage() : context.getPackageName();
        if (appPackage == null) {
            appPackage = context.getPackageName();
        }
        String sender = request.getStringExtra("sender");
        Intent reply = new Intent(ACTION_REGISTRATION);
        reply.setPackage(appPackage);
        reply.addCategory(appPackage);
        if (sender == null || sender.length() == 0) {
            reply.putExtra("error", "MISSING_SENDER");
        } else {
            SharedPreferences store = context.getSharedPreferences("gcm_registration_stand_in", Context.MODE_PRIVATE);
            String key = appPackage + "|" + sender;
            String token = store.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                store.edit().putString(key, token).commit();
            }
            reply.putExtra("registration_id", token);
        }
        context.sendBroadcast(reply);
    }
}
