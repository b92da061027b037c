/*
 * Non-cancelable dialog that turns an alert map into a title, a body and one button per entry of
 * its Actions list. Pressing a button runs the chosen action. The constructors map each action
 * index to a dialog button slot. show() tags each button with its index, and onClick reads that
 * tag back to pick the action map for handleAction. handleAction is static, updates shared flags
 * on AlertSettings and RateAlert, logs analytics and may start other activities.
 */
package com.tormerio.alert;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Button;

import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.config.RestrictionManager;
import com.tormerio.util.AppContext;
import com.tormerio.util.Logger;
import com.tormerio.util.MapUtils;
import com.tormerio.util.MarketUtils;

import java.util.List;
import java.util.Map;

public class HSAlertView extends AlertDialog implements DialogInterface.OnClickListener {
    private List actions = null;
    private boolean invalid = false;
    /**
     * Slot id for each action index; having three entries means the Actions list must not hold
     * more than three actions.
     */
    private int[] buttonWhich = new int[3];

    public HSAlertView(Context context, Map alertData, AlertCallback callback) {
        super(context);

        String title = AlertSettings.getText(alertData, "Title");
        String body = AlertSettings.getText(alertData, "Body");
        // A missing title or body only flags the view invalid so AlertBase can drop it, whereas
        // missing actions throw.
        if (title == null || body == null) {
            invalid = true;
        }
        actions = MapUtils.getList(alertData, "Actions");
        if (actions == null) {
            Logger.debug("lost alert actions configure.");
            throw new RuntimeException("You must configure the alert actions.");
        }

        this.setIcon(AlertSettings.getInstance().getIcon());
        this.setTitle(title);
        this.setMessage(body);
        // Not cancelable, so the back key cannot dismiss it; it closes through one of the action
        // buttons.
        this.setCancelable(false);

        // Here the first action takes the negative slot and the third the positive one.
        buttonWhich[0] = BUTTON_NEGATIVE;
        buttonWhich[1] = BUTTON_NEUTRAL;
        buttonWhich[2] = BUTTON_POSITIVE;

        for (int index=0; index<actions.size(); ++index) {
            String buttonTitle = AlertSettings.getText((Map) actions.get(index), "Text");

            Logger.debug("iHSAlertLibrary", "button title=" + buttonTitle);

            this.setButton(buttonWhich[index], buttonTitle, this);
        }
    }

    @SuppressLint("InlinedApi")
    public HSAlertView(Context context, Map alertData, AlertCallback callback, String rateError) {
        // THEME_HOLO_DARK needs API 11, hence the InlinedApi suppression; AlertBase only calls
        // this constructor from Ice Cream Sandwich on.
        super(context, AlertDialog.THEME_HOLO_DARK);

        String title = AlertSettings.getText(alertData, "Title");
        String body = AlertSettings.getText(alertData, "Body");
        if (title == null || body == null) {
            invalid = true;
        }
        actions = MapUtils.getList(alertData, "Actions");
        if (actions == null) {
            Logger.debug("lost alert actions configure.");
            throw new RuntimeException("You must configure the alert actions.");
        }

        this.setIcon(AlertSettings.getInstance().getIcon());

        this.setTitle(title);
        this.setMessage(body);
        this.setCancelable(false);

        Logger.debug("os version=" + Build.VERSION.SDK_INT + ", icecream=" + Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        // Reverse of the other constructor's order: here the first action takes the positive slot.
        buttonWhich[0] = BUTTON_POSITIVE;
        buttonWhich[1] = BUTTON_NEUTRAL;
        buttonWhich[2] = BUTTON_NEGATIVE;
        for (int index=0; index<actions.size(); ++index) {
            String buttonTitle = AlertSettings.getText((Map) actions.get(index), "Text");

            Logger.debug("iHSAlertLibrary", "button title=" + buttonTitle);

            this.setButton(buttonWhich[index], buttonTitle, this);
        }
        Logger.debug("iHSAlertLibrary", "hsalertview create end");
    }

    /**
     * Builds a mailto intent whose address, subject and body all come from the
     * Application/HateEmail restriction config. With an empty address nothing is launched. Any
     * failure, such as having no mail app, is only logged.
     */
    private static void sendHateEmail(Context context, String emailAddressTo, String title, String contents) {
        try {
            String emailTo = RestrictionManager.getInstance().getString("Application", "HateEmail", "EmailAddress");
            if (!TextUtils.isEmpty(emailTo)) {
                Uri uri = Uri.parse("mailto:" + emailTo);

                final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                String strEmailAddress = RestrictionManager.getInstance().getStringWithDefault("", new String[] {"Application", "HateEmail", "EmailTitle"});
                String strEmailContents = RestrictionManager.getInstance().getStringWithDefault("", new String[] {"Application", "HateEmail", "EmailContents"});
                intent.putExtra(Intent.EXTRA_SUBJECT, strEmailAddress);
                intent.putExtra(Intent.EXTRA_TEXT, strEmailContents);
                Logger.debug("ihsinit", "emailTo(url) email to is " + uri.toString());

                // NEW_TASK lets the intent start even when the given context is not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        catch (Exception exception) {
            Logger.error(exception.getLocalizedMessage());
        }
    }

    /**
     * A malformed URL or a missing handler is logged rather than thrown.
     */
    private static void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            AppContext.activity.startActivity(intent);
            AlertSettings.getInstance().userLeftApp = true;
        }
        catch (Exception exception) {
            Logger.error(exception.getLocalizedMessage());
        }
    }

    /**
     * Runs one action map; its Type, with 0 as the default, selects the AlertAction. Every action
     * first clears RateAlert's shouldShow and marks no alert as showing. Actions that leave the
     * app set userLeftApp, which blocks app-end promote alerts in PromoteAlert.canShow.
     */
    public static void handleAction(Map action) {
        AlertAction alertAction = AlertAction.fromValue(MapUtils.getInt(action, 0, new String[] {"Type"}));
        AlertSettings alertSettings = AlertSettings.getInstance();
        RateAlert.getInstance().setShouldShow(false);
        alertSettings.alertShowing = false;
        AnalyticsAgent analytics = AnalyticsAgent.getInstance();
        switch (alertAction) {
            case DoNotRate:
                alertSettings.rateAlertPending = false;
                alertSettings.saveState();
                break;

            case Download:
                analytics.logEvent("_DownloadButton_Clicked");

                PromoteAlert pa = PromoteAlert.getInstance();
                // Opens the store for the promote alert picked most recently, using the market and
                // URL scheme that pickAlert stored.
                pa.download();
                alertSettings.userLeftApp = true;
                break;

            case Rate:
                String engagementId = MapUtils.getString(action, (String) null, new String[] {"EngagementID"});
                Logger.debug("engagement id is " + engagementId);
                // Without an EngagementID only the analytics event is logged. With one, a
                // broadcast carries the id to the app and the event includes it.
                if (TextUtils.isEmpty(engagementId)) {
                    analytics.logEvent("_RateButton_Clicked");
                }
                else {
                    Logger.debug("send broadcast to APP");
                    Intent intent = new Intent("alert.ratebutton.clicked.ACTION");
                    intent.putExtra(AlertSettings.getInstance().getEngagementIdKey(), engagementId);
                    AppContext.context.sendBroadcast(intent);
                    analytics.logEvent("_RateButton_Clicked", "EngagementID", engagementId);
                }
                MarketUtils.getInstance().goToRate(AppContext.activity);
                alertSettings.userLeftApp = true;
                alertSettings.rateAlertPending = false;
                alertSettings.saveState();
                break;

            case HateAndEmailTo:
                analytics.logEvent("_HateAndEmailToButton_Clicked");
                sendHateEmail(AppContext.context, alertSettings.getEmailAddress(), alertSettings.getEmailTitle(), alertSettings.getEmailContents());
                alertSettings.userLeftApp = true;
                alertSettings.rateAlertPending = false;
                alertSettings.saveState();
                break;

            case GoToURL:
                analytics.logEvent("_GoToURLButton_Clicked");
                openUrl(String.valueOf(action.get("URL")));
                alertSettings.userLeftApp = true;
                break;
        }
    }

    public boolean isValid() {
        return !invalid;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The tag is the action index set in show(), so a click maps back to its action whatever
        // slot order the constructor used.
        int key = (Integer) getButton(which).getTag();
        HSAlertView.handleAction((Map) actions.get(key));
    }

    @Override
    public void show() {
        // Tags are set after super.show() because AlertDialog creates its buttons only when first
        // shown; before that, getButton returns null.
        super.show();
        for (int index=0; index<actions.size(); ++index) {
            // record the click type
            Button aButton = getButton(buttonWhich[index]);
            aButton.setTag(index);
        }
    }
}
