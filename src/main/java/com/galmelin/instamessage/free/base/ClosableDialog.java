/*
 * Panel that starts with dismiss state DISMISS and can make a tap anywhere on its root view call
 * dismiss(). The tap binding only takes effect once bindCloseListener is called, which these
 * constructors don't do.
 */
package com.galmelin.instamessage.free.base;

import android.content.Context;
import android.view.View;

import com.eltevia.navigation.DismissState;
import com.eltevia.navigation.Panel;

public class ClosableDialog extends Panel {

    public ClosableDialog(Context context) {
        super(context);
        setDismissState(DismissState.DISMISS);
    }

    public ClosableDialog(Context context, int layout) {
        super(context, layout);
        setDismissState(DismissState.DISMISS);
    }

    public void bindCloseListener() {
        getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
