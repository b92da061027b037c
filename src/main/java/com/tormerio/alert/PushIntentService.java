/*
 * Handles incoming push intents on the IntentService worker thread. When the extras carry a
 * GCMType entry, it starts the named push activity with the whole bundle under iHSPushTag.
 */
package com.tormerio.alert;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.tormerio.util.Logger;

public class PushIntentService extends IntentService {
    protected PushIntentService(String name) {
        super(name);
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        Logger.debug("receive push data is " + bundle);
        if (bundle != null && bundle.getString("GCMType") != null) {
            Intent i = new Intent();
            i.setClassName(getApplicationContext(), "com.tormerio.apps.framework.sub.HSPushActivitySub");
            i.putExtra("iHSPushTag", bundle);
            // NEW_TASK is required to start an activity from a service context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }
}
