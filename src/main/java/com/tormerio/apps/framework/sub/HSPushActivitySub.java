package com.tormerio.apps.framework.sub;

import com.tormerio.push2.PushAlertActivity;

/**
 * The push alert screen under the name the push framework starts it by
 * (PushIntentService, GCMBroadcastReceiver); declared in the manifest.
 */
public class HSPushActivitySub extends PushAlertActivity {
}
