/*
 * Schedules local push reminders through AlarmManager, driven by app event-bus messages for login,
 * logout, foreground and background. Once per calendar day, refreshLocalPushNotifications reads
 * remote config, computes alarm times and stores them in device preferences as JSON or longs.
 * setOrCancelNotifications later reads those same keys to register or cancel the alarms, so the
 * keys are the state shared between computing and scheduling. Follower-change and daily check-in
 * alarms run alongside, each with its own request code. The check-in alarms follow the credits
 * feature and whether the user has checked in today.
 */
package com.galmelin.instamessage.free.alert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.LocalPushReceiver;
import com.galmelin.instamessage.free.credits.earn.CreditsManager;
import com.tormerio.util.Logger;
import com.galmelin.instamessage.free.media.AppUtils;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Singleton whose only work happens in callbacks and public calls; it holds no fields but the
 * instance, and all state lives in preferences.
 */
public class LocalPushScheduler {
  /**
   * Built eagerly, so the event-bus observers are registered the first time the class is touched,
   * normally through getInstance.
   */
  private static LocalPushScheduler instance = new LocalPushScheduler();

  private LocalPushScheduler() {
    MainApplication.eventBus.register(this, "LOGIN_ENV_FINISHED", new Observer() {
      @Override
      public void update(Observable o, Object arg) {
        refreshLocalPushNotifications();
      }
    });
    // On each foreground entry the daily refresh runs, and the second-day check-in is kept in step
    // with whether credits are enabled.
    MainApplication.eventBus.register(this, "HSIM_APP_ENTER_FOREGROUND", new Observer() {
      @Override
      public void update(Observable o, Object arg) {
        refreshLocalPushNotifications();
        if (CreditsManager.isCreditsOpen() == true) {
          scheduleSecondDayCheckIn();
        } else {
          cancelCheckInPush();
        }
      }
    });

    // Logout clears every alarm this class sets and the stored normal, repeat and follower-track
    // info, so the next login starts fresh.
    MainApplication.eventBus.register(this, "USER_WILL_LOGOUT",
        new Observer() {
          @Override
          public void update(Observable observable, Object data) {
            cancelNormalNotifications();
            cancelCheckInPush();
          }
        });

    // Only when today's check-in is still pending are both check-in alarms replaced: the next
    // evening's, and a near one for today.
    MainApplication.eventBus.register(this, "HSIM_APP_ENTER_BACKGROUND", new Observer() {
      @Override
      public void update(Observable o, Object arg) {
        if (CreditsManager.isCreditsOpen()
            && !CreditsManager.isCheckInPushedToday()
            && !CreditsManager.isCheckedInToday()) {
          // Cancelling both request codes first keeps a stale alarm of either kind from surviving
          // the reschedule.
          cancelCheckInPush();
          scheduleSecondDayCheckIn();
          scheduleTodayCheckIn();
        }
      }
    });
  }

  /**
   * Picks a random wall-clock time on the launch day within [hourBegin, hourEnd] and adds
   * daysOffset whole days. For example, launch day D, offset 3, hours 18 to 21 gives a time on D+3
   * between 18:00:00 and 21:59:59, plus one second.
   */
  private long computeAlarmTime(long launchTime, int daysOffset, int hourBegin, int hourEnd) {
    if (hourBegin < 0) {
      hourBegin = 0;
    }
    if (hourEnd > 23) {
      hourEnd = 23;
    }
    // An inverted range collapses to hourBegin rather than failing.
    if (hourEnd < hourBegin) {
      hourEnd = hourBegin;
    }
    // Rounding gives the two end hours half the weight of the inner ones: with 18 to 21, hour 18
    // only comes from values below 0.5.
    int hour = hourBegin + (int) (Math.round(Math.random() * (hourEnd - hourBegin)));
    Logger.debug("---------------------------------hour: " + hour);
    Calendar today = new GregorianCalendar();
    today.setTimeInMillis(launchTime);
    Calendar broadcast = new GregorianCalendar();
    // Only the date is taken from launchTime; hour, minute and second are replaced with the random
    // values.
    broadcast.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), hour, (int) (Math.random() * 60), (int) (Math.random() * 60));
    Logger.debug("today: " + broadcast.get(Calendar.YEAR) + '-' + (broadcast.get(Calendar.MONTH) + 1) + '-' + broadcast.get(Calendar.DAY_OF_MONTH)  + " hour:" + broadcast.get(Calendar.HOUR_OF_DAY));
    // Fixed 24-hour steps, with 24L forcing long arithmetic so large offsets do not overflow int.
    long broadcastTime = broadcast.getTimeInMillis() + daysOffset * 24L * 60 * 60 * 1000;
    broadcast.setTimeInMillis(broadcastTime);
    Logger.debug("alarm: " + broadcast.get(Calendar.YEAR) + '-' + (broadcast.get(Calendar.MONTH) + 1) + '-' + broadcast.get(Calendar.DAY_OF_MONTH)  + " hour:" + broadcast.get(Calendar.HOUR_OF_DAY));
    return broadcastTime + 1000;
  }

  /**
   * Extras are not part of PendingIntent identity, so the request code alone separates alarms that
   * share a receiver.
   */
  private Intent createPushIntent(String channel, String message) {
    Intent i = new Intent(MainApplication.getInstance(), LocalPushReceiver.class);
    i.putExtra("action", channel);
    i.putExtra("Notification.TickerText", message);
    return i;
  }

  public static LocalPushScheduler getInstance() {
    return instance;
  }

  /**
   * Kept in login preferences, unlike the alarm data, which lives in device preferences.
   */
  private void saveFollowerCount(int count) {
    AccountManager.getLoginPreferences().edit().putInt("Last_followers_count", count).commit();
  }

  /**
   * Reads the array [alarmTime, typeId, changeCount] written by setupFollowerTrack. A missing or
   * empty preference fails to parse, and then nothing is scheduled. Passing false cancels the
   * alarm and clears the stored info.
   */
  private void scheduleFollowerTrack(boolean isOpen) {
    AlarmManager am = (AlarmManager) MainApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
    String trackInfo = AccountManager.getDevicePreferences().getString("LocalPushBroadcastCode_Follower_track", "");
    try {
      JSONArray array = new JSONArray(trackInfo);
      long alarmTime = array.getLong(0);
      int typeId = array.getInt(1);
      int changeCount = array.getInt(2);
      // typeId 1, 2 or 3 selects follower_track_notification1 to 3, formatted with the change
      // count. A missing resource throws and is swallowed, so nothing is scheduled.
      int hint = MainApplication.getInstance().getResources().getIdentifier("follower_track_notification" + typeId, "string", MainApplication.getInstance().getPackageName());
      String messageFormat = MainApplication.getInstance().getString(hint);
      String message = String.format(messageFormat, changeCount);

      Intent intent = createPushIntent(LocalPushCategory.FOLLOW_TRACK.toString(), message);
      // Lets the receiver tell first, increase or decrease apart.
      intent.putExtra("push_ChangeType", typeId);
      PendingIntent pi = PendingIntent.getBroadcast(MainApplication.getInstance(), LocalPushCategory.FOLLOW_TRACK.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      if (isOpen) {
        if (alarmTime > System.currentTimeMillis()) {
          am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
        }
      } else {
        // Cancelling also depends on the stored info parsing, since the PendingIntent is only
        // built after it.
        am.cancel(pi);
        AccountManager.getDevicePreferences().edit().remove("LocalPushBroadcastCode_Follower_track").commit();
      }
    } catch (Exception e) {
      // Failed
    }
  }

  /**
   * The true path registers alarms from stored times. The false path cancels them and clears the
   * stored keys, so the order of reading before removing matters.
   */
  private void setOrCancelNotifications(boolean setNotify) {
    Logger.debug("setOrCancelNotifications: " + setNotify);
    AlarmManager am = (AlarmManager) MainApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
    String message = MainApplication.getInstance().getString(R.string.nearby_photo_notification);
    Intent intent = createPushIntent(LocalPushCategory.NEARBY_PHOTO.toString(), message);
    try {
      String infoStr = AccountManager.getDevicePreferences().getString("LocalPushBroadcastCode_Normal", "");
      JSONArray array = new JSONArray(infoStr);
      for (int i = 0; i < array.length(); i++) {
        // Each stored time gets its own request code counting up from NEARBY_PHOTO's base: three
        // times use 1000, 1001 and 1002. The cancel path rebuilds the same codes from the same
        // stored array.
        PendingIntent pi = PendingIntent.getBroadcast(MainApplication.getInstance(), LocalPushCategory.NEARBY_PHOTO.requestCode + i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (setNotify) {
          long alarmTime = array.getLong(i);
          if (alarmTime > System.currentTimeMillis()) {
            am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
          }
        } else {
          am.cancel(pi);
        }
      }
    } catch (JSONException e) {
    }
    scheduleFollowerTrack(setNotify);

    Random random = new Random();
    // Picks one of nearby_recall_notification1 to 3 at random; extras do not affect PendingIntent
    // identity, so cancel still matches whichever text was used.
    int num = random.nextInt(3) + 1;
    int id = MainApplication.getInstance().getResources().getIdentifier("nearby_recall_notification"+num, "string", MainApplication.getInstance().getPackageName());
    String recall = MainApplication.getInstance().getString(id);
    Intent i2 = createPushIntent(LocalPushCategory.NEARBY_PHOTO_REPEAT.toString(), recall);
    PendingIntent pi2 = PendingIntent.getBroadcast(MainApplication.getInstance(), LocalPushCategory.NEARBY_PHOTO_REPEAT.requestCode, i2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    if (setNotify) {
      // A stored 0 means no repeat time was computed, so no weekly alarm is set.
      long alarmTime = AccountManager.getDevicePreferences().getLong("LocalPushBroadcastCode_Repeat", 0L);
      if (alarmTime > 0) {
        am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY * 7, pi2);
      }
    } else {
      am.cancel(pi2);
      // Removing LocalPushSetupTime lets the next refresh run again on the same day.
      AccountManager.getDevicePreferences().edit().remove("LocalPushBroadcastCode_Normal").remove("LocalPushBroadcastCode_Repeat").remove("LocalPushSetupTime").commit();
    }
  }

  /**
   * today=true fires 10 to 60 minutes from now on request code 4000; otherwise it fires between
   * 21:00 and 22:00 on the next calendar day on code 4001. For example, a call at 14:00 with
   * today=true lands between 14:10 and 15:00.
   */
  private void scheduleCheckIn(boolean today) {
    AlarmManager am = (AlarmManager) MainApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
    String message = MainApplication.getInstance().getString(R.string.check_in_notification);
    Intent intent = createPushIntent(LocalPushCategory.CHECK_IN.toString(), message);
    try {
      SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");
      SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      long currentTimestamp = System.currentTimeMillis();
      long starttime = 0L,endtime = 0L;
      long actualtime;
      PendingIntent pi;
      if(today ==true){
        starttime = currentTimestamp + 10 * 60 * 1000;
        endtime = currentTimestamp + 60 * 60 * 1000;
        intent.putExtra("checkin_push_type", "Today");
        pi = PendingIntent.getBroadcast(MainApplication.getInstance(),LocalPushCategory.CHECK_IN.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      }else{
        // Adding 24 hours and then formatting gives the next day's date in the default time zone,
        // which is then joined to fixed clock times.
        long nextDayTimestamp = currentTimestamp + 24*60*60*1000;
        starttime = longDateFormat.parse(shortDateFormat.format(nextDayTimestamp) + " 21:00:00").getTime();
        endtime   = longDateFormat.parse(shortDateFormat.format(nextDayTimestamp) + " 22:00:00").getTime();
        intent.putExtra("checkin_push_type", "SecondDay");
        pi = PendingIntent.getBroadcast(MainApplication.getInstance(),LocalPushCategory.CHECK_IN.requestCode + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      }
      actualtime = starttime + (int) (Math.round((endtime - starttime) * Math.random()));
      // Replaces any pending alarm of the same kind before setting the new one.
      am.cancel(pi);
      if(actualtime > System.currentTimeMillis()){
        am.set(AlarmManager.RTC_WAKEUP, actualtime, pi);
      }
    } catch (Exception e) {

    }
  }

  /**
   * Decides whether a follower-change notice is due. It saves the new baseline and writes [time,
   * type, count] for scheduleFollowerTrack, but does not register the alarm itself.
   */
  private void setupFollowerTrack(){
    if(RemoteConfigReader.getBoolean("FollowerTracker","IsLocalPushOpen", false) == false) {
      return;
    }
    int followerNumber = 0,followerChangeNumber = 0;
    float increasePercent = 0f,decreasePercent = 0f;
    try {
      // A missing key or a non-integer value makes the cast or parse throw, which abandons setup.
      Map<String,Object> infoMap = RemoteConfigReader.getMap("FollowerTracker");
      followerNumber = (int) infoMap.get("FollowerNumber");
      followerChangeNumber = (int) infoMap.get("FollowerChangeNumber");
      increasePercent = Float.parseFloat(infoMap.get("FollowerIncreasePercent").toString());
      decreasePercent = Float.parseFloat(infoMap.get("FollowerDecreasePercent").toString());
    }catch (Exception e){
      return;
    }
    if(isFollowerTrackSetupDue() == false || isFollowerTrackAppInstalled() == true) {
      return;
    }
    // getHours above 22 means 23:xx; the target window below ends at 23:00 today, so no window is
    // left.
    if(new Date().getHours() > 22){
      return;
    }

    UserProfile userProfile = AccountManager.getProfile();
    // Baselines are only saved after this check, so a stored count is always above 10 and the
    // ratios below never divide by zero.
    if(userProfile.followedBy <= 10){
      return;
    }
    FollowerChangeType followerChangeType = FollowerChangeType.FIRST;
    int lastCount = getLastFollowerCount();
    int changeCount;
    // MIN_VALUE is the default from getLastFollowerCount and marks that no baseline was stored. A
    // small first count becomes the baseline without a notice; a large one reports the whole count
    // as FIRST.
    if(lastCount == Integer.MIN_VALUE){
      followerChangeType = FollowerChangeType.FIRST;
      if(userProfile.followedBy <= followerNumber){
        saveFollowerCount(userProfile.followedBy);
        return;
      }
      changeCount = userProfile.followedBy;
    }else{
      changeCount = Math.abs(userProfile.followedBy - lastCount);
      boolean isPercentOver = false;
      if(userProfile.followedBy >  lastCount){
        followerChangeType = FollowerChangeType.INCREASE;
        isPercentOver = ((float)changeCount/(float)lastCount > increasePercent) ? true : false;
      }else{
        followerChangeType = FollowerChangeType.DECREASE;
        isPercentOver = ((float)changeCount /(float)lastCount > decreasePercent) ? true : false;
      }

      // Passes when either threshold is met. For example, last 200, now 230, FollowerChangeNumber
      // 50, increase percent 0.1: the change is 30, below 50, but 30/200 = 0.15 is over 0.1, so a
      // notice is set.
      if(changeCount < followerChangeNumber && isPercentOver == false){
        return;
      }
    }

    // Baseline and setup time are saved before the time is computed, so the wait until setup is
    // due again starts even if the JSON write below fails.
    saveFollowerCount(userProfile.followedBy);
    saveFollowerTrackSetupTime();

    try {
      long currentTimestamp = System.currentTimeMillis();
      SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");
      long todayTimestamp = currentTimestamp;
      long endtime =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(shortDateFormat.format(todayTimestamp) + " 23:00:00").getTime();
      // A random moment between now and 23:00 today; the check above ensures the span is not
      // negative.
      long targettime = currentTimestamp + (int) (Math.round((endtime - currentTimestamp) * Math.random()));
      JSONArray broadcastInfo = new JSONArray();
      broadcastInfo.put(targettime);
      broadcastInfo.put(followerChangeType.value);
      broadcastInfo.put(changeCount);
      AccountManager.getDevicePreferences().edit().putString("LocalPushBroadcastCode_Follower_track", broadcastInfo.toString()).commit();
    }catch(Exception e){

    }
  }

  private int getLastFollowerCount(){
    // MIN_VALUE is returned when no baseline exists, which setupFollowerTrack treats as the first
    // run.
    int currentFollowerCount = AccountManager.getLoginPreferences().getInt("Last_followers_count", Integer.MIN_VALUE);
    return currentFollowerCount;
  }

  private void saveFollowerTrackSetupTime(){
    AccountManager.getDevicePreferences().edit().putLong("LocalPushFollowerTrackSetupTime", System.currentTimeMillis()).commit();
  }

  /**
   * A true result is cached for good; a false one is looked up again on each call and rewritten.
   */
  private boolean isFollowerTrackAppInstalled(){
    boolean isInstalled = AccountManager.getDevicePreferences().getBoolean("FollowerTrackAPPInstalled",false);
    if(isInstalled == false){
      String packageName = RemoteConfigReader.getString("FollowerTracker", "Packagename", "com.galmelin.followertracker");
      isInstalled = AppUtils.isPackageInstalled(packageName);
      AccountManager.getDevicePreferences().edit().putBoolean("FollowerTrackAPPInstalled", isInstalled).commit();
    }
    return isInstalled;
  }

  /**
   * Due only when today's date is strictly after the setup date plus 5 days. Set up on day 1, it
   * is due from day 7. A stored 0 (never set up) parses to an epoch date, so it is due.
   */
  private boolean isFollowerTrackSetupDue(){
    long setupTime = AccountManager.getDevicePreferences().getLong("LocalPushFollowerTrackSetupTime", 0L);
    SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
    boolean isSetupFollowerTrackDay = false;
    try{
      // Format-then-parse drops the time of day, so whole calendar dates are compared.
      Date d1 = sdf.parse(sdf.format(new Date()));
      Date d2 = sdf.parse(sdf.format(new Date(setupTime)));
      Calendar cal = new GregorianCalendar();
      cal.setTime(d2);
      cal.add( Calendar.DATE, 5 );
      isSetupFollowerTrackDay = d1.after(cal.getTime());
    }catch (Exception e){
      e.printStackTrace();
    }
    return isSetupFollowerTrackDay;
  }

  final void cancelNormalNotifications() {
    setOrCancelNotifications(false);
  }

  /**
   * With remote config open, a logged-in user and push or nearby enabled, it recomputes all alarm
   * times once per calendar day and then schedules them. Otherwise it cancels everything.
   */
  public void refreshLocalPushNotifications() {

    Map<String, Object> infoMap;
    try {
      infoMap = RemoteConfigReader.getMap("LocalPushNotification");
    }catch (Exception e){
      return;
    }
    boolean isOpen = RemoteConfigReader.getBoolean("LocalPushNotification","IsOpen", false);
    boolean isPushEnabled = AccountManager.getLoginPreferences().getBoolean("PushNotificationStatus", true);
    int nearbyPolicyValue = AccountManager.getLoginPreferences().getInt("nearbyPolicyValue", 1);
    // Only policy value 1 counts as nearby enabled; the default is 1 when nothing is stored.
    boolean isNearbyEnabled = (nearbyPolicyValue == 1);
    if (AccountManager.isLoggedIn() && isOpen && (isPushEnabled || isNearbyEnabled) && infoMap != null) {
      long lastLaunchTime = AccountManager.getDevicePreferences().getLong("LocalPushSetupTime", 0L);
      long currentLaunchTime = System.currentTimeMillis();
      Calendar today = new GregorianCalendar();
      today.setTimeInMillis(currentLaunchTime);
      Calendar lastLaunched = new GregorianCalendar();
      lastLaunched.setTimeInMillis(lastLaunchTime);
      // do-while(false) blocks act as breakable scopes, so a break skips the rest of that block
      // only.
      do {
        // LocalPushSetupTime 0 maps to 1970, so a first run never matches here.
        if (today.get(Calendar.YEAR) == lastLaunched.get(Calendar.YEAR) && today.get(Calendar.MONTH) == lastLaunched.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) == lastLaunched.get(Calendar.DAY_OF_MONTH)) {
          // Already set up on the same calendar day, so do not cancel or
          // schedule notifications again.
          break;
        }
        // Must run before LocalPushSetupTime is written, because cancelling removes that key. It
        // also drops the stored follower-track info, so a follower alarm only comes back if
        // setupFollowerTrack writes new info.
        cancelNormalNotifications();
        JSONArray broadcastInfo = new JSONArray();
        AccountManager.getDevicePreferences().edit().putLong("LocalPushSetupTime", currentLaunchTime).commit();

        do {

          Map<String, Object> normalNotificationInfo = (Map<String, Object>) infoMap.get("NormalPush");
          if (normalNotificationInfo == null || normalNotificationInfo.size() <= 0) {
            break;
          }
          try {
            Map duration = (Map) normalNotificationInfo.get("Duration");
            int hourBegin = (int) duration.get("StartHour");
            int hourEnd = (int) duration.get("EndHour");
            // Each offset in days yields one normal push time, counted from today's refresh.
            ArrayList<Integer> daysAfters = (ArrayList<Integer>) normalNotificationInfo.get("DayAfterFirstLaunch");
            for (int daysAfter : daysAfters) {
              broadcastInfo.put(computeAlarmTime(currentLaunchTime, daysAfter, hourBegin, hourEnd));
            }
            AccountManager.getDevicePreferences().edit().putString("LocalPushBroadcastCode_Normal", broadcastInfo.toString()).commit();
          } catch (Exception e) {
            // Failed
          }
        } while (false); 

        // follower track
        setupFollowerTrack();

        do {
          Map<String, Object> repeatNotificationInfo = (Map<String, Object>) infoMap.get("RepeatPush");
          if (repeatNotificationInfo == null || repeatNotificationInfo.size() <= 0) {
            break;
          }

          try {
            Map duration = (Map) repeatNotificationInfo.get("Duration");
            int hourBegin = (int) duration.get("StartHour");
            int hourEnd = (int) duration.get("EndHour");
            // Unlike computeAlarmTime, which would clamp, an inverted window here skips the repeat
            // push entirely.
            if (hourEnd < hourBegin) {
              break;
            }

            int dayAfter = (int) repeatNotificationInfo.get("DayAfterFirstLaunch");
            int weekDay = (int) repeatNotificationInfo.get("WeekBelongTo");

            // Clamped to Calendar.DAY_OF_WEEK's range, where 1 is Sunday and 7 is Saturday.
            if (weekDay < 1) {
              weekDay = 1;
            } else if (weekDay > 7) {
              weekDay = 7;
            }
            Calendar today2 = new GregorianCalendar();
            today2.setTimeInMillis(System.currentTimeMillis());
            long alarmTime = computeAlarmTime(currentLaunchTime, dayAfter, hourBegin, hourEnd);
            Calendar alarm = new GregorianCalendar();
            alarm.setTimeInMillis(alarmTime);
            int todayOfWeek = alarm.get(Calendar.DAY_OF_WEEK);
            // Moves the alarm to the chosen weekday within its Sunday-start week, which may be
            // earlier. For example, a Thursday (5) alarm with weekDay 2 moves back 3 days to
            // Monday; the loop below then adds weeks until it is in the future.
            int moreDays1 = weekDay - todayOfWeek;
            alarmTime = alarmTime + moreDays1 * 24 * 60 * 60 * 1000;
            while (alarmTime <= System.currentTimeMillis()) {
              alarmTime = alarmTime + AlarmManager.INTERVAL_DAY * 7;
            }

            // Do not conflict with normal push on the same day
            for (int i = 0; i < broadcastInfo.length(); i++) {
              SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");
              String shortDate = shortDateFormat.format(new Date(alarmTime));
              String anotherDate = shortDateFormat.format(new Date(broadcastInfo.getLong(i)));
              if (shortDate.equalsIgnoreCase(anotherDate)) {
                alarmTime = alarmTime + AlarmManager.INTERVAL_DAY * 7;
              }
            }
            alarm.setTimeInMillis(alarmTime);
            Logger.debug("repeat: " + alarm.get(Calendar.YEAR) + '-' + (alarm.get(Calendar.MONTH) + 1) + '-' + alarm.get(Calendar.DAY_OF_MONTH)  + " hour:" + alarm.get(Calendar.HOUR_OF_DAY));
            AccountManager.getDevicePreferences().edit().putLong("LocalPushBroadcastCode_Repeat", alarmTime).commit();
          } catch (Exception e) {
            // Failed
          }

        } while (false);

        // Registers the times just stored, along with the follower-track and weekly repeat alarms.
        scheduleNotifications();
      } while (false);
    } else {
      // Disabled config, logout or opt-out removes any previously set alarms.
      cancelNormalNotifications();
    }
  }

  public void scheduleNotifications() {
    setOrCancelNotifications(true);
  }

  /**
   * Only between 07:00 and 22:00 today, both exclusive. The alarm itself lands 10 to 60 minutes
   * later, so a call at 21:50 can still fire at up to 22:50.
   */
  public void scheduleTodayCheckIn(){
      SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");
      SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      try {
        long currentTimestamp = System.currentTimeMillis();
        long endtime = longDateFormat.parse(shortDateFormat.format(currentTimestamp) + " 22:00:00").getTime();
        long morningtime = longDateFormat.parse(shortDateFormat.format(currentTimestamp) + " 7:00:00").getTime();
        if(currentTimestamp < endtime && currentTimestamp > morningtime) {
          scheduleCheckIn(true);
        }else{
          Logger.log("now>22 and now <7  cancel checkin push .");
        }
      }catch (Exception e){
        Logger.log("exception:" + e.getMessage());
      }
  }
  public void scheduleSecondDayCheckIn(){
    scheduleCheckIn(false);
  }

  /**
   * Rebuilds both check-in PendingIntents by request code alone (4001, then 4000). Extras such as
   * the push type are not needed to match.
   */
  public void cancelCheckInPush(){
    AlarmManager am = (AlarmManager) MainApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
    String message = MainApplication.getInstance().getString(R.string.check_in_notification);
    Intent intent = createPushIntent(LocalPushCategory.CHECK_IN.toString(), message);
    try{
      PendingIntent pi = PendingIntent.getBroadcast(MainApplication.getInstance(),LocalPushCategory.CHECK_IN.requestCode + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      am.cancel(pi);
      pi = PendingIntent.getBroadcast(MainApplication.getInstance(),LocalPushCategory.CHECK_IN.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      am.cancel(pi);
    }catch (Exception e){
    }
  }
}
