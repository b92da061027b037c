package com.tormerio.apps.framework.sub;

import com.tormerio.push2.PushActionActivity;

/**
 * The push action screen under the name PushAlertActivity starts it by; declared in the manifest.
 */
public class HSPushActionActivitySub extends PushActionActivity {
}
