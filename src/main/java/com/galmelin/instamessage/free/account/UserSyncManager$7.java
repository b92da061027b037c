package com.galmelin.instamessage.free.account;

import com.galmelin.instamessage.free.alert.LocalPushScheduler;
import com.galmelin.instamessage.free.credits.earn.CreditsManager;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.network.ResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles the daily check-in result. header is the prefix of the analytics event name.
 */
class UserSyncManager$7 implements ResponseListener
{
  final UserSyncManager outer;
  private final String header;

  UserSyncManager$7(UserSyncManager userSyncManager, String eventHeader)
  {
    outer = userSyncManager;
    header = eventHeader;
  }

  @Override
  public void onFail(int code, boolean checkedFlag, String errorMsg)
  {
      Map<String, String> params = new HashMap();
      String checked = checkedFlag?"YES":"Failed";
      params.put("Checked", checked);
      FlurryReporter.logEvent(header + "_CheckIn_Result", params);
    Logger.log("onConnectionFailed:errorMsg:" + errorMsg);
    MainApplication.eventBus.post("LOGIN_USER_DAILY_CHECK_IN_SUCCESS", Boolean.valueOf(false));
  }

  @Override
  public void onSuccess(Object data)
  {
      Map<String, String> checkInParams = new HashMap();
      checkInParams.put("Checked", "NO");
      FlurryReporter.logEvent(header + "_CheckIn_Result", checkInParams);

    // The push is rescheduled and the day saved before the body is parsed, so a malformed body
    // still counts as checked in.
    LocalPushScheduler.getInstance().cancelCheckInPush();
    LocalPushScheduler.getInstance().scheduleSecondDayCheckIn();
    CreditsManager.saveCheckInDay();

    JSONObject jsonResponse = (JSONObject)data;
    // A failing getInt skips the rest of this block, so a missing "credits" leaves all three
    // values unset. True is posted either way.
    try
    {
      int credits = jsonResponse.getInt("credits");
      int todayCredits = jsonResponse.getInt("this_checkin");
      int nextCredits = jsonResponse.getInt("next_checkin");

      AccountManager.setCredits(credits);
      CreditsManager.setTodayCredits(todayCredits);
      CreditsManager.setNextCredits(nextCredits);
    }
    catch (Exception ignored)
    {
    }
    MainApplication.eventBus.post("LOGIN_USER_DAILY_CHECK_IN_SUCCESS", Boolean.valueOf(true));
  }
}
