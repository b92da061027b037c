package com.galmelin.instamessage.free.account;

import com.eltevia.network.ResponseListener;

import org.json.JSONObject;

/**
 * Hands every successful response to updateUserInfo. Failures are dropped silently.
 */
class UserSyncManager$11 implements ResponseListener {
  final UserSyncManager outer;

  UserSyncManager$11(UserSyncManager userSyncManager) {
      outer = userSyncManager;
  }

  @Override
  public void onFail(int code, boolean flag, String errorMsg) {
  }

  @Override
  public void onSuccess(Object data) { this.outer.updateUserInfo((JSONObject) data); }
}
