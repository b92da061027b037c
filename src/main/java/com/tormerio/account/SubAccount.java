/*
 * Wraps one sub-account JSON entry and reads its fields on demand, returning null, or UNKNOWN for
 * the type, when a key is missing.
 */
package com.tormerio.account;

import com.tormerio.account.api.SubAccountBase;
import com.tormerio.account.type.AccountType;

import org.json.JSONException;
import org.json.JSONObject;

public class SubAccount
  extends SubAccountBase
{
  JSONObject json;
  
  public SubAccount(JSONObject paramJSONObject)
  {
    this.json = paramJSONObject;
  }
  
  @Override
  public String getSid()
  {
    try
    {
      String str = this.json.getString("sid");
      return str;
    }
    catch (JSONException localJSONException) {}
    return null;
  }
  
  @Override
  public AccountType getAccountType()
  {
    try
    {
      // A missing acnt_typ falls back to UNKNOWN; any present name goes to AccountType.fromName
      // unchanged.
      AccountType localAccountType = AccountType.fromName(this.json.getString("acnt_typ"));
      return localAccountType;
    }
    catch (JSONException localJSONException) {}
    return AccountType.UNKNOWN;
  }
  
  @Override
  public String getUserName()
  {
    try
    {
      String str = this.json.getString("usr_nm");
      return str;
    }
    catch (JSONException localJSONException) {}
    return null;
  }
  
  @Override
  public String getFullName()
  {
    try
    {
      String str = this.json.getString("fl_nm");
      return str;
    }
    catch (JSONException localJSONException) {}
    return null;
  }
  
  @Override
  public boolean equals(Object paramObject)
  {
    // Equality uses only the account type: two entries with the same acnt_typ but different sid
    // values compare equal.
    if ((paramObject instanceof SubAccount)) {
      return ((SubAccount)paramObject).getAccountType().equals(getAccountType());
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    // Hashes the same value equals compares, so equal sub-accounts share a hash; a null type
    // hashes to 0.
    AccountType localAccountType = getAccountType();
    return localAccountType == null ? 0 : localAccountType.hashCode();
  }
}
