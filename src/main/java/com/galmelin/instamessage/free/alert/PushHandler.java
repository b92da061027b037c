/*
 * Turns incoming push intents into analytics events, in-app alerts or system notifications.
 * handlePush drops a push during an upgrade, when no user with a mid is logged in, or when the
 * bundle's mid names another user. Otherwise it logs events, posts the bundle on the event bus,
 * and either plays an in-app sound while in session or calls buildPushAlert. buildPushAlert parses
 * the aps JSON, picks the alert text by InstameAction and passes an intent to showNotification,
 * which sets sound and vibration through AlertManager2's shared cooldown before posting.
 */
package com.galmelin.instamessage.free.alert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.chat.receive.MessageReceiver;
import com.galmelin.instamessage.free.credits.earn.CreditsManager;
import com.tormerio.util.Logger;
import com.galmelin.instamessage.free.settings.notification.NotificationSettings;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import config.AppConfig;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushHandler {

	/**
	 * Removes every notification this app has posted, including the push notification and the LED
	 * notification AlertManager2 uses.
	 */
	public static void cancelAllNotifications(Context context) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}
	
	public static void handlePush(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Logger.log("ihsapppush", bundle.toString());
		if (AppConfig.upgradeChecker.isUpgrading()) {
			Logger.log("isUpgrading");
			return;
		}
		UserProfile login = AccountManager.getProfile();
		Logger.log("loginUser:" + login);
		// only handle pushes while a user is logged in
		if (login != null && login.attributes != null
				&& !TextUtils.isEmpty(login.attributes.mid)) {
			// A push is dropped only when its mid is non-empty and differs from the logged-in
			// user's; a missing mid lets it through, and errors while reading it are ignored.
			try {
				String targetMid = bundle.getString("mid");
				if (!TextUtils.isEmpty(targetMid)) {
					if (!TextUtils.equals(targetMid, login.attributes.mid)) {
						Logger.log("ihsapppush: not login user - ",
								bundle.toString());
						return;
					}
				}
			} catch (Exception e) {

			}
			String action = bundle.getString("InstameAction");
			HashMap<String , String> parameters = new HashMap<String, String>();
			parameters.put("type", action);
			AnalyticsAgent.getInstance().logEvent("Receive_Push", parameters);
			MainApplication.eventBus.postWithData("APP_REMOTE_NOTIFICATION_RECEIVED",
					bundle);
			// A null action counts as a message push, both here and in the in-session sound check
			// below.
			if (action==null || action.equals("message") ) {
				HashMap<String , String> parametersMessage = new HashMap<String, String>();
				if (IMApplication.getInstance().isInSession()) {
					parametersMessage.put("status", "foreground");
				} else {
					parametersMessage.put("status", "background");
				}
				AnalyticsAgent.getInstance().logEvent("Receive_MessagePush", parametersMessage);
				
			}
			Logger.log("IMApplication.getInstance().isInSession():"
					+ IMApplication.getInstance().isInSession());
			// In session, only message pushes produce an alert, the push_audio_foreground sound
			// played through AlertManager2, and no notification is posted; out of session every
			// action goes to buildPushAlert.
			if (IMApplication.getInstance().isInSession()) {
				if (action == null || action.equals("message")) {
					AlertManager2.getInstance().playAlertSound(
							"push_audio_foreground");
				}
				HashMap<String , String> parameter = new HashMap<String, String>();
				parameter.put("type", action);
				AnalyticsAgent.getInstance().logEvent("Receive_Push_Foreground", parameter);
			} else {
				HashMap<String , String> parameter = new HashMap<String, String>();
				parameter.put("type", action);
				AnalyticsAgent.getInstance().logEvent("Receive_Push_Background", parameter);
				buildPushAlert(context, bundle);
			}

		}
	}

	public static void buildPushAlert(Context context, Bundle bundle) {
		String action = bundle.getString("InstameAction");
		String aps = bundle.getString("aps");
		Logger.log("ihsapppush", "action=" + action + " aps=" + aps);

		// These defaults stay empty for actions that never set them, so the notification intent
		// still gets a value for each extra.
		String alert = "";
		String sound = "";
		String fromid = "";
		JSONObject joAps;
		String fromName = "";
		try {
			// A missing or malformed aps string ends the push without a notification.
			joAps = new JSONObject(aps);
		} catch (Exception e) {
			return;
		}
		
		// With no alert key in aps, nothing is shown.
		if (joAps.has("alert")) {
			try {
				alert = joAps.getString("alert");
			} catch (Exception ex) {
			}
			
			// locArgs is set only when alert is an object holding a loc-args array; otherwise it
			// stays null.
			JSONArray locArgs = null;
			try{
				locArgs = joAps.getJSONObject("alert").getJSONArray("loc-args");
			} catch (Exception ex) {
				
			}

			try {
				sound = joAps.getString("sound");
			} catch (Exception ex) {
				
			}

			if (action == null || action.equals("message")) {
				try {
					alert = URLDecoder.decode(alert, "UTF-8");
				} catch (Exception e) {
				}
				fromid = bundle.getString("From_Uid");
				// The sender name is the text between a leading @ and the first colon: for
				// "@user1:hi", pos is 6 and fromName becomes "user1".
				int pos = alert.indexOf(":");
				if (pos > 0 && alert.charAt(0) == '@') {
					fromName = alert.substring(1, pos);
				}
				// Runs for every message push, even when the alert turns out empty and no
				// notification follows.
				MessageReceiver.getInstance().checkMessage(true);
			} else if (action.equals("Invitee_Login_Credits")) {
				alert = context.getResources().getString(R.string.invitee_login_credits);
			} else if (TextUtils.equals(action, "offerwall")) {
			} else if (action.equals("Invitee_Login") || action.equals("Invitee_Friend_Login")) {
				fromid = bundle.getString("Invitee_Uid");
				
				// check blocked user
				UserDatabase udb = UserDatabase.getInstance();
				// An invite push from a blocked user is dropped without a notification.
				if (udb != null && udb.isUserBlocked(fromid)) {
					return;
				}
				
	
				try {
					// If locArgs is null or empty this throws, which reports a failed retrieve and
					// shows nothing.
					fromName = locArgs.getString(0);
					// %1 in the string resource becomes the @-prefixed name, for example "@user1".
					alert = context.getResources().getString(R.string.invitee_login).replace("%1", "@" + fromName);
				} catch( Exception ex ) {
					FlurryReporter.endEvent("PushMessageRetrieve_Failed");
					return;
				}
			} else if (action.equals("like")) {

			} else if (action.equals("New_Media")) {
				alert = context.getResources().getString(R.string.New_Media);
				FlurryReporter.endEvent("Open_By_New_Photo_Promote_Notification");
			} else if (action.equals("PA_Expired")) {
				alert = context.getResources().getString(R.string.PA_Expired);
			} else if (action.equals("offerwall")) {
				
			}else if (action.equals("Get_Followers")) {
				FlurryReporter.endEvent("GetFollowPush_Received");

			} else {
				// Unknown actions report a failed retrieve and show nothing; listed actions
				// without their own text keep the alert taken from aps.
				FlurryReporter.endEvent("PushMessageRetrieve_Failed");
				return;
			}

			// An empty alert posts nothing, though a message push has already triggered
			// checkMessage.
			if (!TextUtils.isEmpty(alert)) {

				Logger.log("action:" + action);

				Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra("action", action);
				intent.putExtra("sound", sound);
				intent.putExtra("fromid", fromid);
				intent.putExtra("fromName", fromName);
				intent.putExtra("Notification.TickerText", alert);
				showNotification(context, intent);
			}
		}
	}

	public static void showNotification(Context context, Intent notifIntent) {
		String tickerText = notifIntent
				.getStringExtra("Notification.TickerText");
		String action = notifIntent.getStringExtra("action");
		String sound = notifIntent.getStringExtra("sound");

		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtras(notifIntent);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (TextUtils.equals(action, LocalPushCategory.CHECK_IN.channel)) {
			CreditsManager.saveCheckInPushDay();
		}

		notifIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each push overwrite the extras of the
		// previous pending intent, matching the reused notification id 0 below.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Only when and defaults are taken from this object and copied into the builder below;
		// defaults of zero add no default sound or vibration.
		Notification notification = new Notification();
		notification.when = System.currentTimeMillis();

		// If the app is not in session, play sound or vibrate, or twinkle the light
		if (!((MainApplication)context.getApplicationContext()).isInSession()) {
			if (AlertManager2.getInstance().isReady()) {
				if (AlertManager2.getInstance().getSoundResId(sound) == 0) {
					if (AlertManager2.getInstance().tryStartCooldown()) {
						if (NotificationSettings.isInAppSoundOn()) {
							notification.defaults = Notification.DEFAULT_SOUND; 	
						}
						if (NotificationSettings.isInAppVibrationOn()) {
							notification.defaults |= Notification.DEFAULT_VIBRATE;
						}
					}
					
					// flashLed posts the LED notification only while the screen is off and the
					// in-app light setting is on.
					AlertManager2.getInstance().flashLed();
				} else {
					// A specified sound is played through the alert manager
					AlertManager2.getInstance().playAlertSound(sound);
				}				
			}
		}

		// notification
		notification = new Notification.Builder(context)
				.setWhen(notification.when)
				.setDefaults(notification.defaults)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.notification_icon)
				.setTicker(tickerText)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(tickerText)
				.setContentIntent(contentIntent)
				.build();

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is always 0, so each new push notification replaces the previous one.
		manager.notify(0, notification);
	}
}
