package com.galmelin.instamessage.free.account;

import com.ZALLANEX.DataEngine.S3Connection;
import com.galmelin.instamessage.free.profile.upload.ElementType;
import com.galmelin.instamessage.free.profile.upload.ElementUploadResult;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;

/**
 * Clears the connection field and posts a failed result on the same event as success, so listeners
 * must check result.success.
 */
class UserSyncManager$9 implements S3Connection.OnConnFailListener
{
  final UserSyncManager outer;
  private final String s3Key;
  private final ElementType file;

  UserSyncManager$9(UserSyncManager userSyncManager, String key, ElementType elementType)
  {
    outer = userSyncManager;
    s3Key = key;
    file = elementType;
  }

  @Override
  public void onConnFail(String errorMsg)
  {
    this.outer.s3Connection = null;
    Logger.log("s3DownloadConnection download onConnFail:" + errorMsg);
    ElementUploadResult result = new ElementUploadResult();
    result.elementPath = this.s3Key;
    result.elementType = file;
    result.success = false;
    MainApplication.eventBus.post("LOGIN_USER_S3_FILE_DOWNLOADED", result);
  }
}
