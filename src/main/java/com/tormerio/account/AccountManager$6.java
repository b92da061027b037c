package com.tormerio.account;

import com.tormerio.account.api.AccountEvent;
import com.tormerio.account.api.AccountEventListener;

import java.util.Iterator;

/**
 * Delivers one event to every global listener in list order. A throwing listener stops the ones
 * after it.
 */
class AccountManager$6
  implements Runnable
{
  final AccountManager accountManager;
  private final AccountEvent event;
  
  AccountManager$6(AccountManager paramAccountManager, AccountEvent paramAccountEvent)
  {
    this.accountManager = paramAccountManager;
    this.event = paramAccountEvent;
  }
  
  @Override
  public void run()
  {
    Iterator localIterator = this.accountManager.globalListeners.iterator();
    while (localIterator.hasNext()) {
      ((AccountEventListener)localIterator.next()).onAccountEvent(this.event);
    }
  }
}
