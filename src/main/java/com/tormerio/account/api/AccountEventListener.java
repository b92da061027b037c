/*
 * Single-method callback that receives AccountEvent objects from the account manager.
 */
package com.tormerio.account.api;

public abstract interface AccountEventListener
{
  public abstract void onAccountEvent(AccountEvent paramAccountEvent);
}
