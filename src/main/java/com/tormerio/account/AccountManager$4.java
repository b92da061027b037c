package com.tormerio.account;

import com.tormerio.account.api.AccountEvent;

class AccountManager$4
  implements Runnable
{
  final AccountManager accountManager;
  private final Registration registration;
  private final AccountEvent event;
  
  AccountManager$4(AccountManager paramAccountManager, Registration paramRegistration, AccountEvent paramAccountEvent)
  {
    this.accountManager = paramAccountManager;
    this.registration = paramRegistration;
    this.event = paramAccountEvent;
  }
  
  @Override
  public void run()
  {
    // The listener runs before the lock is taken, so a slow listener never holds
    // requestRegistrations.
    this.registration.listener.onAccountEvent(this.event);
    // The registration only receives a single event, so it is dropped after delivery
    synchronized (this.accountManager.requestRegistrations)
    {
      this.accountManager.requestRegistrations.remove(this.registration);
      return;
    }
  }
}
