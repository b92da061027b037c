/*
 * Bundles an AccountManager with the Handler and listener given by one caller; the manager
 * reference is final, while handler and listener can be reassigned.
 */
package com.tormerio.account;

import android.os.Handler;

import com.tormerio.account.api.AccountEventListener;

public class Registration
{
  AccountEventListener listener;
  final AccountManager manager;
  Handler handler;
  
  public Registration(AccountManager paramAccountManager, Handler paramHandler, AccountEventListener paramAccountEventListener)
  {
    this.manager = paramAccountManager;
    this.listener = paramAccountEventListener;
    this.handler = paramHandler;
  }
}
