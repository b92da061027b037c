package com.galmelin.instamessage.free.account;

import com.ZALLANEX.DataEngine.S3Connection;
import com.galmelin.instamessage.free.profile.upload.ElementType;
import com.galmelin.instamessage.free.profile.upload.ElementUploadResult;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs when the S3 download finishes.
 */
class UserSyncManager$8 implements S3Connection.OnConnFinishListener
{
  final UserSyncManager outer;
  private final String s3Key;
  private final ElementType file;

  UserSyncManager$8(UserSyncManager userSyncManager, String key, ElementType elementType)
  {
    outer = userSyncManager;
    s3Key = key;
    file = elementType;
  }

  @Override
  public void onConnFinish(String response)
  {
    // Cleared first so a new download can start.
    this.outer.s3Connection = null;
    try
    {
      // A response that is not JSON or lacks "Result" only skips the log and the analytics event.
      // The download is still posted as successful.
      JSONObject jsonObject = new JSONObject(response);
      Logger.log("s3DownloadConnection download onConnFinish:" + jsonObject.getString("Result"));
      FlurryReporter.logEvent("S3RequestSend_GET",new HashMap());
    } catch (JSONException e) {
        e.printStackTrace();
    }
    ElementUploadResult result = new ElementUploadResult();
    result.elementPath = this.s3Key;
    result.elementType = file;
    result.success = true;
    MainApplication.eventBus.post("LOGIN_USER_S3_FILE_DOWNLOADED", result);
  }
}
