/*
 * Handles broadcasts for scheduled local push notifications. The broadcast is dropped while the
 * app is in a session, when the "action" extra is empty, or while an upgrade runs. Otherwise it
 * logs an analytics event for the nearby-photo, follow-tracker or check-in channel and shows the
 * notification through PushHandler. It then stores how many days have passed since local pushes
 * were set up.
 */
package com.galmelin.instamessage.free.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.alert.LocalPushCategory;
import com.galmelin.instamessage.free.alert.PushHandler;
import com.tormerio.util.Logger;
import com.galmelin.instamessage.free.media.AppUtils;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import config.AppConfig;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class LocalPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        Logger.log("LocalPush", "NearbyPhoto");
        // No notification is shown while a session is active.
        if (((MainApplication)context.getApplicationContext()).isInSession()) {
            return;
        }Random random;
        String channel = intent.getStringExtra("action");
        if (TextUtils.isEmpty(channel)) {
            return;
        }
        Logger.debug("isUpgrading:" +AppConfig.upgrader.isUpgrading());
        if (AppConfig.upgrader.isUpgrading()) {
            Logger.log("isUpgrading");
            return;
        }
        // Channels match case-insensitively. A nearby-photo push is dropped entirely, with no
        // notification, when location is off.
        if (LocalPushCategory.NEARBY_PHOTO_REPEAT.channel.equalsIgnoreCase(channel)) {
            if (!AppUtils.isLocationEnabled()) {
                return;
            }
            random = new Random();
            // nextInt(3) yields 0 to 2, so the reported "Text" value is 1, 2 or 3.
            int item = random.nextInt(3) + 1;
            Map<String, String> param = new HashMap<String, String>();
            param.put("Text", String.valueOf(item));
            FlurryReporter.logEvent("Push_Repeat_Received", param);
        } else if (LocalPushCategory.FOLLOW_TRACK.channel.equalsIgnoreCase(channel)) {
            // The change type LocalPushScheduler stores under "push_ChangeType". A missing value
            // reads as 0 and is not reported.
            String type = String.valueOf(intent.getIntExtra("push_ChangeType", 0));
            if (!type.equalsIgnoreCase("0")) {
                final Map<String, String> param = new HashMap<String, String>();
                param.put("Type", type);
                FlurryReporter.logEvent("Push_FollowerTracker_Received", param);
            }
        } else if (LocalPushCategory.CHECK_IN.channel.equalsIgnoreCase(channel)) {
			// A missing extra puts a null value into the event parameters.
			String checkin_able_date = intent.getStringExtra("checkin_push_type");
			Map<String, String> param = new HashMap<String, String>();
			param.put("Date", checkin_able_date);
			FlurryReporter.logEvent("CheckInPush_Received", param);
		}
        // Reached for any non-empty channel, including ones that match none of the categories
        // above.
        PushHandler.showNotification(context, intent);
        long setupTime = AccountManager.getDevicePreferences().getLong("LocalPushSetupTime", 0);
        if (setupTime > 0) {
            Calendar msgTime = new GregorianCalendar();
            msgTime.setTimeInMillis(setupTime);
            // Truncates the setup time to local midnight, so days count from the start of the
            // setup day. For example, setup at 23:00 and delivery two hours later is 25 hours
            // after that midnight, so days is 1.
            msgTime.set(msgTime.get(Calendar.YEAR), msgTime.get(Calendar.MONTH), msgTime.get(Calendar.DATE), 0, 0, 0);
            int days = (int) ((System.currentTimeMillis() - msgTime.getTimeInMillis()) / (24 * 3600 * 1000));
            // commit writes the value synchronously before onReceive returns.
            AccountManager.getDevicePreferences().edit().putInt("LocalPushOpenDays", days).commit();
            Logger.log("LocalPush", "sendNotification days=" + days);
        }
	}

}
