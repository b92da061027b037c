package com.galmelin.instamessage.free.account;

import java.util.Observable;
import java.util.Observer;

/**
 * Cancels each in-flight task and sets its field to null, so later null checks treat it as idle
 * and a new one can be started.
 */
class UserSyncManager$5 implements Observer
{
  final UserSyncManager outer;

  UserSyncManager$5(UserSyncManager userSyncManager)
  {
    outer = userSyncManager;
  }

  @Override
  public void update(Observable observable, Object data)
  {
    if (this.outer.pendingTask != null) {
      this.outer.pendingTask.cancel();
      this.outer.pendingTask = null;
    }
    if (this.outer.userInfoTask != null) {
      this.outer.userInfoTask.cancel();
      this.outer.userInfoTask = null;
    }
    if (this.outer.messagesTask != null) {
      this.outer.messagesTask.cancel();
      this.outer.messagesTask = null;
    }
    if (this.outer.s3Connection != null) {
      this.outer.s3Connection.cancel();
      this.outer.s3Connection = null;
    }
    if (this.outer.checkInTask != null) {
      this.outer.checkInTask.cancel();
      this.outer.checkInTask = null;
    }
    if (this.outer.creditsTask != null) {
      this.outer.creditsTask.cancel();
      this.outer.creditsTask = null;
    }
  }
}
