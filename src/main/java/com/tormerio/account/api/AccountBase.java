/*
 * Base for account data: subclasses fill subAccounts and supply main-account values, while lookup
 * by type is shared here.
 */
package com.tormerio.account.api;

import com.tormerio.account.type.AccountType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AccountBase
{
  protected ArrayList subAccounts;
  
  public final SubAccountBase getSubAccount(AccountType paramAccountType)
  {
    // Linear scan comparing types by identity; with duplicate types the first in list order wins,
    // and null means no match.
    Iterator localIterator = this.subAccounts.iterator();
    while (localIterator.hasNext())
    {
      SubAccountBase localSubAccountBase = (SubAccountBase)localIterator.next();
      if (paramAccountType == localSubAccountBase.getAccountType()) {
        return localSubAccountBase;
      }
    }
    return null;
  }
  
  public abstract String getMid();
  
  public abstract String getSessionId();
  
  public abstract String getPushNotificationSetting();
  
  public final List getSubAccounts()
  {
    return this.subAccounts;
  }
}
