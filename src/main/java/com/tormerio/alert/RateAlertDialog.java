package com.tormerio.alert;

import android.content.Context;

import java.util.Map;

/**
 * The rate prompt as a dialog of its own (RateAlert.showRateDialog): the rate alert's title, body
 * and buttons in the Holo dark layout, each button running its action through HSAlertView.handleAction.
 */
public class RateAlertDialog extends HSAlertView {

    public RateAlertDialog(Context context, Map alertData, AlertCallback callback) {
        super(context, alertData, callback, "high");
    }
}
