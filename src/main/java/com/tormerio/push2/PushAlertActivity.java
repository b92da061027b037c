/*
 * Turns an incoming push bundle into one of three presentations. onResume reads the bundle under
 * the bare "iHSPushTag" key, logs its receipt and copies the known fields into alertData. It then
 * picks a PushType by the AlertType index. The result is either a notification whose tap reopens
 * the action screen with pendingData, or a direct start of the action screen with AlertType 2 or 1
 * after optional sound and vibration. The AlertType ints written here are the ones
 * PushActionActivity.onResume branches on, and AlertState.alertShowing is set true only in the
 * alert case.
 */
package com.tormerio.push2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;
import com.tormerio.util.Logger;

public class PushAlertActivity extends com.tormerio.push2.BaseActivity {

	/**
	 * One player shared by all instances. playDefaultSound resets it before each use, so a new
	 * sound stops any sound still playing.
	 */
	private static MediaPlayer ringtonePlayer;
	private Bundle alertData;

	static {
		ringtonePlayer = new MediaPlayer();
	}

	{
		// Refilled on every resume, because onResume clears it before copying the new push.
		alertData = new Bundle();
	}

	/**
	 * Whatever fromServer holds, the result is the icon configured in AlertSettings.
	 */
	private int resolveIcon(String fromServer) {
		int resolvedIcon = com.tormerio.alert.AlertSettings.getInstance().getIcon();
		if ((fromServer != null) && ("default".equalsIgnoreCase(fromServer))) {
			resolvedIcon = com.tormerio.alert.AlertSettings.getInstance().getIcon();
		}
		return resolvedIcon;
	}

	/**
	 * Plays the notification ringtone once on the ring stream, and only when the ring volume is
	 * above zero, though the data source is set either way. Errors such as a missing default sound
	 * are printed, not thrown.
	 */
	private void playDefaultSound(Context context) {
		Uri defaultSound = RingtoneManager.getActualDefaultRingtoneUri(context,
				RingtoneManager.TYPE_NOTIFICATION);
		try {
			ringtonePlayer.reset();
			ringtonePlayer.setDataSource(context, defaultSound);
			AudioManager audio = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			if (audio.getStreamVolume(AudioManager.STREAM_RING) != 0) {
				Logger.log("ihsgcm", "start play default notification sound");
				ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
				ringtonePlayer.setLooping(false);
				ringtonePlayer.prepare();
				ringtonePlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds and posts the status-bar notification. The first Notification only gathers the icon,
	 * sound and defaults, which are then copied into the Builder. The tap target carries no
	 * extras, and the fields travel through the static pendingData instead, so only the latest
	 * notification's data is kept.
	 */
	private void showNotification(Context context, Bundle budleData) {
		String body = budleData.getString("Body");
		if (body == null) {
			body = "";
		}
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(budleData.getInt("Icon"),
				body, System.currentTimeMillis());
		String fromServer = budleData.getString("Sound");
		if (fromServer != null) {
			// "default", in any case, selects the system sound. Any other value is parsed as a
			// sound URI.
			if ("default".equalsIgnoreCase(fromServer)) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				try {
					notification.sound = Uri.parse(fromServer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (budleData.getBoolean("Vibrate")) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		Intent intent = new Intent();
		// Replaces the previous notification's fields rather than merging with them.
		com.tormerio.push2.PushActionActivity.pendingData.clear();
		com.tormerio.push2.PushActionActivity.pendingData.putAll(budleData);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Logger.log("ihsgcmpart", "notification:budnle data is "
				+ com.tormerio.push2.PushActionActivity.pendingData.toString());
		intent.setClassName(getApplicationContext(),
				"com.tormerio.apps.framework.sub.HSPushActionActivitySub");
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
				intent, PendingIntent.FLAG_IMMUTABLE);
		String title = budleData.getString("Title");
		notification = new Notification.Builder(context)
				.setWhen(notification.when)
				.setDefaults(notification.defaults)
				.setSound(notification.sound)
				.setAutoCancel(true)
				.setSmallIcon(notification.icon)
				.setTicker(body)
				.setContentTitle(title == null ? "" : title)
				.setContentText(body)
				.setContentIntent(pi)
				.build();
		// With the fixed id 0, each new push replaces the notification already shown.
		nm.notify(0, notification);
	}

	/**
	 * Copies the expected keys from the server bundle into the local one. Vibrate becomes true
	 * only for the text "true", in any case. Each Actions entry also copies its label under the
	 * action's name, so "0,2" copies ActionOK and ActionURL. A null Actions or a bad entry stops
	 * that loop, but the fields after it are still copied.
	 */
	private void copyPushFields(Context context, Bundle fromServer, Bundle local) {
		local.putInt("Icon", resolveIcon(fromServer.getString("Icon")));
		local.putString("Title", fromServer.getString("Title"));
		local.putString("Body", fromServer.getString("Body"));
		local.putString("Sound", fromServer.getString("Sound"));
		String vibrate = fromServer.getString("Vibrate");
		local.putBoolean("Vibrate", vibrate != null ? Boolean.valueOf(vibrate)
				.booleanValue() : false);
		String actions = fromServer.getString("Actions");
		local.putString("Actions", actions);

		try {
			String[] actionType = actions.split(",");
			for (String value : actionType) {
				Logger.log("iHSSession", "action type is " + value);
				com.tormerio.push2.PushAction action = com.tormerio.push2.PushAction.values()[Integer
						.valueOf(value)];
				switch (action) {
				case ActionOK:
					local.putString("ActionOK", fromServer.getString("ActionOK"));
					break;

				case ActionCancel:
					local.putString("ActionCancel", fromServer.getString("ActionCancel"));
					break;

				case ActionURL:
					local.putString("ActionURL", fromServer.getString("ActionURL"));
					break;

				case ActionRate:
					local.putString("ActionRate", fromServer.getString("ActionRate"));
					break;

				case ActionNotRate:
					local.putString("ActionNotRate",
							fromServer.getString("ActionNotRate"));
					break;

				case ActionDownload:
					local.putString("ActionDownload",
							fromServer.getString("ActionDownload"));
					break;

				case ActionMailTo:
					local.putString("ActionMailTo", fromServer.getString("ActionMailTo"));
					break;

				case ActionOpen:
					local.putString("ActionOpen", fromServer.getString("ActionOpen"));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		local.putString("URL", fromServer.getString("URL"));
		local.putString("Market", fromServer.getString("Market"));
		local.putString("Package", fromServer.getString("Package"));
		local.putString("Activity", fromServer.getString("Activity"));
		local.putString("IntentFilter", fromServer.getString("IntentFilter"));
		local.putString("Mailto", fromServer.getString("Mailto"));
		local.putString("MailSubject", fromServer.getString("MailSubject"));
		local.putString("MailBody", fromServer.getString("MailBody"));

		local.putString("OpenView", fromServer.getString("OpenView"));
	}

	/**
	 * Sends the bundle under the package-prefixed key that PushActionActivity.onResume reads.
	 */
	private void startPushActivity(Bundle budleData) {
		Intent intent = new Intent();
		intent.putExtra(getPackageName() + "iHSPushTag", budleData);
		intent.setClassName(getApplicationContext(),
				"com.tormerio.apps.framework.sub.HSPushActionActivitySub");
		startActivity(intent);
	}

	/**
	 * Logs one fixed received event. Any analytics failure is printed and ignored.
	 */
	private void reportReceived(String gcmType, String alertType) {
		try {
			com.tormerio.analytics.AnalyticsAgent.getInstance().logEvent("HSPushAlert_Message_Received");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void vibrateDevice(Context context) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(1000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window w = getWindow();
		// Shows this screen over the lock screen and wakes the display, in the same way as
		// PushActionActivity.
		w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getIntent().removeExtra(getPackageName() + "iHSPushTag");
	}

	@Override
	protected void onResume() {
		super.onResume();
		alertData.clear();
		Intent intent = getIntent();
		// Removed right away so that resuming again, for example after returning from the started
		// screen, doesn't process the same push twice.
		Bundle budleData = intent.getBundleExtra("iHSPushTag");
		intent.removeExtra("iHSPushTag");
		if (budleData != null) {
			String gcmType = budleData.getString("GCMType");
			// Both GCMType and AlertType must be present. Otherwise nothing happens, not even the
			// received event.
			if (gcmType != null) {
				String alertType = budleData.getString("AlertType");
				if (alertType != null) {
					reportReceived(gcmType, alertType);
					try {
						copyPushFields(getApplicationContext(), budleData, alertData);
						// AlertType is a string index into PushType. A non-number or an
						// out-of-range index is caught below and ends processing after the fields
						// have been copied.
						com.tormerio.push2.PushType type = com.tormerio.push2.PushType.values()[Integer
								.valueOf(alertType).intValue()];
						switch (type) {
						case HSPUSH_NOTIFICATION:
							com.tormerio.push2.AlertState.alertShowing = false;
							// 0 is recorded here, but the notification's tap reaches
							// PushActionActivity without an extra, so that activity dispatches
							// pendingData instead.
							alertData.putInt("AlertType", 0);
							showNotification(getApplicationContext(), alertData);
							break;

						case HSPUSH_REDIRECT:
							com.tormerio.push2.AlertState.alertShowing = false;
							// 2 makes PushActionActivity dispatch the first action as soon as it
							// resumes.
							alertData.putInt("AlertType", 2);
							String fromServer = alertData.getString("Sound");
							if (fromServer != null) {
								// Only "default" plays a sound here. A custom sound URI is not
								// played for a redirect or an alert.
								if ("default".equalsIgnoreCase(fromServer)) {
									playDefaultSound(getApplicationContext());
								}
							}
							if (alertData.getBoolean("Vibrate")) {
								vibrateDevice(getApplicationContext());
							}
							startPushActivity(alertData);
							break;

						case HSPUSH_ALERT:
							com.tormerio.push2.AlertState.alertShowing = true;
							// 1 puts PushActionActivity in alert mode, where no action runs on
							// resume.
							alertData.putInt("AlertType", 1);
							String fromServerAlert = alertData.getString("Sound");
							if (fromServerAlert != null) {
								if ("default".equalsIgnoreCase(fromServerAlert)) {
									playDefaultSound(getApplicationContext());
								}
							}
							if (alertData.getBoolean("Vibrate")) {
								vibrateDevice(getApplicationContext());
							}
							startPushActivity(alertData);
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
