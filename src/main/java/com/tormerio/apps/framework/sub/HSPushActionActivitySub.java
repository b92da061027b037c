package com.tormerio.apps.framework.sub;

import com.tormerio.push2.AlertCallback;
import com.tormerio.push2.PushActionActivity;
import com.tormerio.push2.PushAlertHandler;

/**
 * The push action screen under the name PushAlertActivity starts it by; declared in the manifest.
 * An alert push (alert mode) shows its dialog here and performs the action of the tapped button;
 * every other push has its actions dispatched by PushActionActivity, after which the screen closes.
 */
public class HSPushActionActivitySub extends PushActionActivity implements AlertCallback {

    @Override
    protected void onResume() {
        super.onResume();
        if (isAlertMode()) {
            new PushAlertHandler().showAlert(this, pushData, this);
        }
    }

    @Override
    public void onActionSelected(int action) {
        performAction(action);
        finish();
    }

    @Override
    protected void onActionsHandled() {
        finish();
    }
}
