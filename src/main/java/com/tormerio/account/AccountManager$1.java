package com.tormerio.account;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tormerio.account.type.Account;

import java.util.HashMap;

/**
 * Runs account operations on the given looper's thread, chosen by message code. Each code casts
 * obj to its own type, so a payload of the wrong type throws ClassCastException.
 */
class AccountManager$1
  extends Handler
{
  final AccountManager accountManager;
  
  AccountManager$1(AccountManager paramAccountManager, Looper paramLooper)
  {
    super(paramLooper);
    this.accountManager = paramAccountManager;
  }
  
  @Override
  public void handleMessage(Message paramMessage)
  {
    switch (paramMessage.what)
    {
    case 0:
      AccountManager.access$2400(this.accountManager, (Account)paramMessage.obj);
      break;
    case 1:
      this.accountManager.signOut();
      break;
    case 2:
      AccountManager.access$2500(this.accountManager, (Account)paramMessage.obj, paramMessage.arg1);
      break;
    case 3:
      AccountManager.access$2300(this.accountManager, (SubAccount)paramMessage.obj);
      break;
    case 4:
      AccountManager.access$2600(this.accountManager, (HashMap)paramMessage.obj);
      break;
    case 5:
      this.accountManager.validateSession();
      break;
    default:
      break;
    }
    // Every message, including unknown codes, still reaches the base handler after dispatch.
    super.handleMessage(paramMessage);
  }
}
