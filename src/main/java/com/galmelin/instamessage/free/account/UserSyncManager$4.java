package com.galmelin.instamessage.free.account;

import java.util.Observable;
import java.util.Observer;

/**
 * Forwards the event payload unchanged to onLoginProfileFinished.
 */
class UserSyncManager$4 implements Observer
{
  final UserSyncManager outer;

  UserSyncManager$4(UserSyncManager userSyncManager)
  {
    outer = userSyncManager;
  }

  @Override
  public void update(Observable observable, Object data)
  {
    this.outer.onLoginProfileFinished(data);
  }
}
