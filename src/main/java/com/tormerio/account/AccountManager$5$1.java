package com.tormerio.account;

import com.tormerio.account.api.AccountEvent;

/**
 * Runs on the registration's handler thread. It calls the listener first, then hands the type and
 * registration back to the manager.
 */
class AccountManager$5$1
  implements Runnable
{
  final AccountManager$5 parent;
  private final Registration registration;
  private final AccountEvent event;
  private final int type;
  
  AccountManager$5$1(AccountManager$5 paramParent, Registration paramRegistration, AccountEvent paramAccountEvent, int paramInt)
  {
    this.parent = paramParent;
    this.registration = paramRegistration;
    this.event = paramAccountEvent;
    this.type = paramInt;
  }
  
  @Override
  public void run()
  {
    this.registration.listener.onAccountEvent(this.event);
    AccountManager.access$2200(this.parent.accountManager, this.type, this.registration);
  }
}
