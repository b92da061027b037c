package com.galmelin.instamessage.free.account;

import com.tormerio.util.Logger;

import java.util.Observable;
import java.util.Observer;

/**
 * On entering the foreground, refreshes user info and credits only while the session is valid.
 */
class UserSyncManager$1 implements Observer {
  final UserSyncManager outer;

  UserSyncManager$1(UserSyncManager userSyncManager) {
      outer = userSyncManager;
  }

  @Override
  public void update(Observable observable, Object data) {
        Logger.log("HSIM_APP_ENTER_FOREGROUND:" + AccountManager.isLoggedIn());
          if (AccountManager.isLoggedIn()) {
              this.outer.fetchUserInfo();
              this.outer.syncCredits();
          }
  }
}
