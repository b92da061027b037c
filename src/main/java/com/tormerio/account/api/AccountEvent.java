/*
 * Carries one account event to listeners: its kind, an optional error text, an info map and an
 * account payload, all fixed at construction.
 */
package com.tormerio.account.api;

import com.tormerio.account.type.Account;

import java.util.Map;

public class AccountEvent
{
  private AccountEventType type;
  private String exception;
  private Map info;
  private Account payload;
  
  /**
   * Arguments are stored as given, with no null checks and no copy of the map.
   */
  public AccountEvent(AccountEventType paramAccountEventType, String paramString, Map paramMap, Account paramAccount)
  {
    this.type = paramAccountEventType;
    this.exception = paramString;
    this.info = paramMap;
    this.payload = paramAccount;
  }
  
  public AccountEventType getType()
  {
    return this.type;
  }
  
  public String getException()
  {
    return this.exception;
  }
  
  public Map getInfo()
  {
    return this.info;
  }
  
  public Account getPayload()
  {
    return this.payload;
  }
  
  @Override
  public String toString()
  {
    // Omits the payload and any null parts; for example SIGNIN_FAILED with exception timeout and
    // no info prints {eventType:SIGNIN_FAILED,exception:timeout}.
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append('{');
    localStringBuilder.append("eventType:").append(this.type.toString());
    if (this.exception != null) {
      localStringBuilder.append(',').append("exception:").append(this.exception);
    }
    if (this.info != null) {
      localStringBuilder.append(',').append("info:").append(this.info.toString());
    }
    localStringBuilder.append('}');
    return localStringBuilder.toString();
  }
}
