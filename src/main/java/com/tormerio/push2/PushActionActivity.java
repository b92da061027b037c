/*
 * Carries out the action attached to a push message when the screen resumes. Data arrives in one
 * of two ways: as a bundle extra under the package name plus "iHSPushTag", which
 * PushAlertActivity.startPushActivity sends, or through the static pendingData bundle, which
 * PushAlertActivity.showNotification fills before posting its notification. onResume chooses a
 * path by AlertType. dispatchActions and performAction map an action ordinal to opening a link, a
 * store page, a mail draft or another activity, and onStop broadcasts OpenView after an open
 * action.
 */
package com.tormerio.push2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import com.tormerio.alert.AlertSettings;
import com.tormerio.util.Logger;

public class PushActionActivity extends com.tormerio.push2.BaseActivity {

	/**
	 * Latest created instance. performAction clears it, and so does onDestroy of that same
	 * instance.
	 */
	protected static PushActionActivity activeInstance;
	/**
	 * Shared across instances. It holds the last notification's fields until an instance is
	 * destroyed, and onDestroy clears it.
	 */
	public static Bundle pendingData = new Bundle();

	private boolean alertMode = false;
	protected Bundle pushData;
	/**
	 * Only an ActionOpen dispatch sets this. onStop then broadcasts OpenView once and resets it.
	 */
	private boolean openViewOnStop = false;

	/**
	 * Only the first entry of Actions runs. For example, "6,2" gives "6", and ordinal 6 is
	 * ActionMailTo, so a mail draft opens and the URL action is ignored. A null Actions, a
	 * non-number or an index outside 0 to 7 throws inside the try and is only printed.
	 */
	private void dispatchActions(Context context, Bundle budleData) {
		openViewOnStop = false;
		String actions = budleData.getString("Actions");
		try {
			String[] strActs = actions.split(",");
			Logger.log("ihsgcmpart", "zero action is  " + strActs[0]);
			com.tormerio.push2.PushAction action = com.tormerio.push2.PushAction.values()[Integer
					.valueOf(strActs[0])];
			Logger.log("ihsgcmpart", "action type is " + action);
			switch (action) {
			case ActionOK:
				// nothing to do
				break;

			case ActionCancel:
				// nothing to do
				break;

			case ActionURL:
				String url = budleData.getString("URL");
				if (url != null) {
					openUrl(url);
				}
				break;

			case ActionRate:
				String market = budleData.getString("Market");
				String packageName = budleData.getString("Package");
				openMarket(market, packageName);
				AlertSettings.getInstance().disableRateReminder();
				break;

			case ActionNotRate:
				AlertSettings.getInstance().disableRateReminder();
				break;

			case ActionDownload:
				String downloadMarket = budleData.getString("Market");
				String downloadAppName = budleData.getString("Package");
				openMarket(downloadMarket, downloadAppName);
				break;

			case ActionMailTo:
				String mailTo = budleData.getString("Mailto");
				String mailSubject = budleData.getString("MailSubject");
				String mailBody = budleData.getString("MailBody");
				// Three newlines are put in front of a non-null body, so "Hi" becomes "\n\n\nHi".
				mailBody = mailBody == null ? null : new StringBuffer().append("\n").append("\n").append("\n")
						.append(mailBody).toString();
				sendMail(this, mailTo, mailSubject, mailBody);
				break;

			case ActionOpen:
				String appPackage = budleData.getString("Package");
				String appActivity = budleData.getString("Activity");
				String intentFilterAction = budleData.getString("IntentFilter");
				// A component launch needs a package longer than 3 characters and an activity name
				// longer than 4. Otherwise the IntentFilter action is used, if present.
				if (appPackage != null && appPackage.length() > 3
						&& appActivity != null && appActivity.length() > 4) {
					startComponentActivity(this, appPackage, appActivity);
				} else {
					if (intentFilterAction != null) {
						startIntentFilterActivity(this, intentFilterAction);
					}

				}
				// Set even when neither launch happened, so onStop still broadcasts OpenView.
				openViewOnStop = true;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void startIntentFilterActivity(Context context,
			String intentFilterAction) {
		if (intentFilterAction != null) {
			try {
				Logger.log("ihsgcmpart",
						"use intent filter to start activity, action is "
								+ intentFilterAction);
				trackPushClick(context, "StartActivity");
				Intent intent = new Intent();
				intent.setAction(intentFilterAction);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Launches an explicit component in a new task with FLAG_ACTIVITY_CLEAR_TOP. The click is
	 * logged before the launch, so it is counted even if the launch fails.
	 */
	private void startComponentActivity(Context context, String appPackage,
			String appActivity) {
		if ((appPackage != null) && (appActivity != null)) {
			try {
				trackPushClick(context, "StartActivity");
				Intent intent = new Intent();
				intent.setClassName(appPackage, appActivity);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens a mail composer through ACTION_SENDTO on a mailto: URI. Nothing happens without a
	 * recipient, and the subject and body are added only when non-null.
	 */
	private void sendMail(Context context, String mailTo, String mailSubject,
			String mailBody) {
		if (mailTo != null) {
			try {
				trackPushClick(context, "SendEmail");
				Uri uri = Uri.parse("mailto:" + mailTo);
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				if (mailSubject != null) {
					intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
				}
				if (mailBody != null) {
					intent.putExtra(Intent.EXTRA_TEXT, mailBody);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void openUrl(String url) {
		try {
			trackPushClick(getApplicationContext(), "GotoUrl");
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Skips the store call when either the market or the package is null or empty.
	 */
	private void openMarket(String market, String pkg) {
		if (!TextUtils.isEmpty(market) && !TextUtils.isEmpty(pkg)) {
			com.tormerio.util.MarketUtils.getInstance().openMarket(this, market, pkg);
		}

	}

	/**
	 * The event name is built from the action word, for example
	 * "HSPushAlert_Message_GotoUrl_Clicked".
	 */
	private void trackPushClick(Context context, String action) {
		com.tormerio.analytics.AnalyticsAgent.getInstance().logEvent(
				"HSPushAlert_Message_" + action + "_Clicked");
	}

	/**
	 * Hook for subclasses. onResume calls it after any dispatch, except in alert mode.
	 */
	protected void onActionsHandled() {
	}

	/**
	 * Runs one action, chosen by ordinal, against pushData, which onResume must have set first.
	 * There is no try here, so an actionType outside 0 to 7 throws ArrayIndexOutOfBoundsException
	 * to the caller. The method ends by clearing activeInstance.
	 */
	protected void performAction(int actionType) {
		com.tormerio.push2.PushAction action = com.tormerio.push2.PushAction.values()[actionType];
		openViewOnStop = false;
		switch (action) {
		case ActionOK:
			// nothing to do
			break;

		case ActionCancel:
			// nothing to do
			break;

		case ActionURL:
			String url = pushData.getString("URL");
			if (url != null) {
				openUrl(url);
			}
			break;

		case ActionRate:
			String market = pushData.getString("Market");
			String packageName = pushData.getString("Package");
			openMarket(market, packageName);
			AlertSettings.getInstance().disableRateReminder();
			break;

		case ActionNotRate:
			AlertSettings.getInstance().disableRateReminder();
			break;

		case ActionDownload:
			String downloadMarket = pushData.getString("Market");
			String downloadAppName = pushData.getString("Package");
			openMarket(downloadMarket, downloadAppName);
			break;

		case ActionMailTo:
			String mailTo = pushData.getString("Mailto");
			String mailSubject = pushData.getString("MailSubject");
			String mailBody = pushData.getString("MailBody");
			mailBody = mailBody == null ? null : new StringBuffer().append("\n").append("\n").append("\n")
					.append(mailBody).toString();
			sendMail(this, mailTo, mailSubject, mailBody);
			break;

		case ActionOpen:
			String appPackage = pushData.getString("Package");
			String appActivity = pushData.getString("Activity");
			String intentFilterAction = pushData.getString("IntentFilter");
			if (appPackage != null && appPackage.length() > 3
					&& appActivity != null && appActivity.length() > 4) {
				startComponentActivity(this, appPackage, appActivity);
			} else {
				if (intentFilterAction != null) {
					startIntentFilterActivity(this, intentFilterAction);
				}

			}
			openViewOnStop = true;
			break;
		}
		activeInstance = null;
	}

	public boolean isAlertMode() {
		return alertMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activeInstance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window w = getWindow();
		// Lets the screen appear over the lock screen, turn the display on and stay lit.
		w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		openViewOnStop = false;
		super.onDestroy();
		// Clears the static reference only if no newer instance has replaced it.
		if (activeInstance == this) {
			activeInstance = null;
		}
		if (pushData != null) {
			pushData.clear();
		}
		// The extra and pendingData are cleared so that a later instance can't dispatch this push
		// again.
		getIntent().removeExtra(getPackageName() + "iHSPushTag");
		pendingData.clear();
	}

	@Override
	protected void onResume() {
		super.onResume();
		alertMode = false;
		Intent intent = getIntent();
		Bundle budleData = intent.getBundleExtra(getPackageName()
				+ "iHSPushTag");
		if (budleData != null) {
			pushData = budleData;
			// The AlertType values 0, 1 and 2 match the ones PushAlertActivity writes. A missing
			// key reads as 0 and takes the default case.
			int alertType = budleData.getInt("AlertType");
			switch (alertType) {
			case 0:
			default:
				onActionsHandled();
				break;

			// Alert mode runs no action and skips onActionsHandled.
			case 1:
				alertMode = true;
				break;

			case 2:
				Logger.log("ihsgcmpart", "received bundle data is "
						+ budleData.toString());
				dispatchActions(getApplicationContext(), budleData);
				onActionsHandled();
				break;
			}
		} else {
			// Without the extra, as happens with the notification's tap intent, the fields saved
			// in pendingData are dispatched. An empty bundle has a null Actions, so no action is
			// taken.
			if (pendingData != null) {
				dispatchActions(getApplicationContext(), pendingData);
			}
			onActionsHandled();
		}
	}

	@Override
	protected void onStop() {
		// OpenView comes from pushData when an extra was received and from pendingData otherwise.
		// It is broadcast with the app's package as the intent category.
		if (openViewOnStop) {
			String openView = null;
			if (pushData != null) {
				openView = pushData.getString("OpenView");
			} else {
				openView = pendingData.getString("OpenView");
			}
			Logger.log("ihsPushOpenView", "start activity, open view = "
					+ openView);
			if (!TextUtils.isEmpty(openView)) {
				Intent intent = new Intent("com.tormerio.open.view.ACTION");
				intent.addCategory(getPackageName());
				intent.putExtra("OpenView", openView);
				sendBroadcast(intent);
			}

			openViewOnStop = false;
		}
		super.onStop();
	}
}
