package com.galmelin.instamessage.free.account;

import com.galmelin.instamessage.free.credits.earn.CreditsManager;
import com.tormerio.util.Logger;
import com.eltevia.network.ResponseListener;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Handles the credits response for a batch of ad ids. A failure only logs and marks none of the
 * ids.
 */
class UserSyncManager$3 implements ResponseListener
{
  final UserSyncManager outer;
  private final ArrayList ids;

  UserSyncManager$3(UserSyncManager userSyncManager, ArrayList idList)
  {
    outer = userSyncManager;
    ids = idList;
  }

  @Override
  public void onFail(int code, boolean flag, String errorMsg)
  {
    Logger.log("onConnectionFailed:errorMsg:" + errorMsg);
  }

  @Override
  public void onSuccess(Object data)
  {
    JSONObject jsonResponse = (JSONObject)data;
    Logger.log("onConnectionSuccess: jsonResponse " + jsonResponse);
    try {
      // A missing or non-integer "credits" skips the update, but the ad ids below are still
      // marked.
      int totalCredits = jsonResponse.getInt("credits");

      AccountManager.setCredits(totalCredits);

      Logger.log("onConnectionSuccess: total credits " + totalCredits);
    }
    catch (Exception ignored)
    {
    }
    for (String appAdId : (ArrayList<String>) this.ids) {
      CreditsManager.setDownloadCredit(appAdId);
    }
  }
}
