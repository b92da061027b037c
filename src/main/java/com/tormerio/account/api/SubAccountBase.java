/*
 * Read-only view of one sub-account; AccountBase.getSubAccount matches instances by
 * getAccountType.
 */
package com.tormerio.account.api;

import com.tormerio.account.type.AccountType;

public abstract class SubAccountBase
{
  public abstract String getSid();
  
  public abstract AccountType getAccountType();
  
  public abstract String getUserName();
  
  public abstract String getFullName();
}
