/*
 * Declares the account service: requests are sent as an Account or by name, with a Handler and
 * listener for the result, listeners can be added per Handler or globally, and per-action data
 * handlers can be plugged in. Session state and update time are read back here as well.
 */
package com.tormerio.account.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.tormerio.account.type.Account;

/**
 * Public entry point. Both factory methods return the com.tormerio.account.AccountManager
 * implementation.
 */
public abstract class AccountManager
{
  public abstract AccountBase getAccountInfo();
  
  public abstract void sendRequest(Account paramAccount, Handler paramHandler, AccountEventListener paramAccountEventListener);
  
  public abstract void sendRequestByName(String paramString, Handler paramHandler, AccountEventListener paramAccountEventListener);
  
  public abstract void addListener(Handler paramHandler, AccountEventListener paramAccountEventListener);
  
  public abstract void removeListener(Handler paramHandler, AccountEventListener paramAccountEventListener);
  
  public abstract void addGlobalListener(AccountEventListener paramAccountEventListener);
  
  public abstract SessionState getSessionState();
  
  public abstract long getUpdateTime();
  
  public abstract boolean handleIntent(Intent paramIntent);
  
  /**
   * Registers an ActionDataHandler for a single AccountAction.
   */
  public abstract void setActionHandler(AccountAction paramAccountAction, ActionDataHandler paramActionDataHandler);
  
  /**
   * Delegates to com.tormerio.account.AccountManager.getInstance with the given context.
   */
  public static AccountManager getInstance(Context paramContext)
  {
    return com.tormerio.account.AccountManager.getInstance(paramContext);
  }
  
  /**
   * Unlike getInstance, takes no Context and goes to the implementation's cached instance.
   */
  public static AccountManager getDefaultInstance()
  {
    return com.tormerio.account.AccountManager.getCachedInstance();
  }
}
