package com.tormerio.account;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.account.api.AccountEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Sends one event to every registration for the type. Each delivery is posted separately to that
 * registration's own handler.
 */
class AccountManager$5
  implements Runnable
{
  final AccountManager accountManager;
  private final int type;
  private final AccountEvent event;
  
  AccountManager$5(AccountManager paramAccountManager, int paramInt, AccountEvent paramAccountEvent)
  {
    this.accountManager = paramAccountManager;
    this.type = paramInt;
    this.event = paramAccountEvent;
  }
  
  @Override
  public void run()
  {
    // No registrations for the type means nothing is posted.
    if (this.accountManager.typeRegistrations.get(Integer.valueOf(this.type)) != null)
    {
      // Work on a copy so listeners may unregister while being notified
      ArrayList localArrayList = new ArrayList((Collection)this.accountManager.typeRegistrations.get(Integer.valueOf(this.type)));
      Iterator localIterator = localArrayList.iterator();
      while (localIterator.hasNext())
      {
        Registration localRegistration = (Registration)localIterator.next();
        // A registration with a null listener is skipped.
        if (localRegistration.listener != null)
        {
          Handler localHandler = localRegistration.handler;
          // A registration without a handler is notified on the main thread.
          if (localHandler == null) {
            localHandler = new Handler(Looper.getMainLooper());
          }
          localHandler.post(new AccountManager$5$1(this, localRegistration, this.event, this.type));
        }
      }
    }
  }
}
