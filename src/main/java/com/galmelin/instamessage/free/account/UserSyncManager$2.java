package com.galmelin.instamessage.free.account;

import com.galmelin.instamessage.free.api.ApiRequest;
import com.eltevia.network.ResponseListener;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;

import org.json.JSONObject;

/**
 * Posts CHECK_USER_STATUS_SUCCESS with the full response only when ApiRequest accepts it. Failures
 * and rejected responses post nothing.
 */
class UserSyncManager$2 implements ResponseListener
{
  final UserSyncManager outer;

  UserSyncManager$2(UserSyncManager userSyncManager)
  {
    outer = userSyncManager;
  }

  @Override
  public void onFail(int code, boolean flag, String errorMsg)
  {
  }

  @Override
  public void onSuccess(Object data)
  {
    Logger.log("checkUserStatus object:" + data);
    JSONObject jsonResponse = (JSONObject)data;
    if (ApiRequest.isSuccessResponse(jsonResponse)) {
      Logger.log("checkUserStatus jsonResponse:" + jsonResponse);
      MainApplication.eventBus.post("CHECK_USER_STATUS_SUCCESS", jsonResponse);
    }
  }
}
