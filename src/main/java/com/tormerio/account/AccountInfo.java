/*
 * Holds a main account and its sub-accounts parsed from one JSON object, and persists that object
 * encrypted in shared preferences named after the package. load reads and decrypts the stored
 * string and builds an instance, and save writes accountJson back under the same ma_str key, so
 * the two round-trip. Getters read mainAccount keys on every call rather than caching them.
 * Session state is kept under its own preference key and never passes through accountJson.
 */
package com.tormerio.account;

import android.content.Context;
import android.text.TextUtils;

import com.tormerio.account.api.AccountBase;
import com.tormerio.account.api.SessionState;
import com.tormerio.account.util.EncryptionUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo
  extends AccountBase
{
  /**
   * Used only while parsing; the wrapped entries live in the inherited subAccounts list.
   */
  private JSONArray subAccountArray;
  private JSONObject accountJson;
  private JSONObject mainAccount;
  private Context context;
  
  public AccountInfo(Context paramContext, JSONObject paramJSONObject)
  {
    this.context = paramContext;
    // accountJson is set before parsing starts, so save() can still write it. A missing key stops
    // parsing; it is only logged, and fields after the failing line are left empty.
    try
    {
      this.accountJson = paramJSONObject;
      this.mainAccount = this.accountJson.getJSONObject("main_account");
      this.subAccountArray = this.accountJson.getJSONArray("sub_accounts");
      // subAccounts is created only here, so a failure on main_account or sub_accounts leaves it
      // null until the catch below supplies an empty list.
      this.subAccounts = new ArrayList();
      int i = 0;
      while (i < this.subAccountArray.length())
      {
        JSONObject localJSONObject = this.subAccountArray.getJSONObject(i);
        SubAccount localSubAccount = new SubAccount(localJSONObject);
        this.subAccounts.add(localSubAccount);
        i++;
      }
      return;
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
      // After this block mainAccount and subAccounts are non-null, which the getters and
      // getSubAccount rely on; a loop cut off by a bad entry keeps the sub-accounts already added.
      if (this.mainAccount == null) {
        this.mainAccount = new JSONObject();
      }
      if (this.subAccounts == null) {
        this.subAccounts = new ArrayList();
      }
    }
  }
  
  public static AccountInfo load(Context paramContext)
  {
    // Mode 0 is private mode; with no stored entry str stays null and load returns null.
    String str = paramContext.getSharedPreferences(paramContext.getPackageName(), 0).getString("ma_str", null);
    Object localObject = null;
    if (str != null) {
      try
      {
        str = EncryptionUtils.decryptString(str);
        localObject = null;
        // An empty decryption result also yields null, as does any exception thrown while
        // decrypting or parsing.
        if (!TextUtils.isEmpty(str))
        {
          JSONObject localJSONObject = new JSONObject(str);
          localObject = new AccountInfo(paramContext, localJSONObject);
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
    return (AccountInfo)localObject;
  }
  
  public void save()
  {
    if (this.accountJson == null)
    {
      // commit writes synchronously, so the removal is on disk before save returns.
      this.context.getSharedPreferences(this.context.getPackageName(), 0).edit().remove("ma_str").commit();
      return;
    }
    // Stores the whole original object, so keys this class never reads are preserved.
    this.context.getSharedPreferences(this.context.getPackageName(), 0).edit().putString("ma_str", EncryptionUtils.encryptString(this.accountJson.toString())).commit();
  }
  
  public void saveSessionState(SessionState paramSessionState)
  {
    // Stored by enum name, for example VALID, which getSessionState compares ignoring case.
    this.context.getSharedPreferences(this.context.getPackageName(), 0).edit().putString("sp_account_session_state", paramSessionState.name()).commit();
  }
  
  @Override
  public String getMid()
  {
    try
    {
      // A missing mid makes getString throw, and the caller gets null instead.
      String str = this.mainAccount.getString("mid");
      return str;
    }
    catch (JSONException localJSONException) {}
    return null;
  }
  
  @Override
  public String getSessionId()
  {
    try
    {
      String str = this.mainAccount.getString("sesn_id");
      return str;
    }
    catch (JSONException localJSONException) {}
    return null;
  }
  
  public long getUpdateTime()
  {
    try
    {
      // Returns 0 when updt_tm is missing or not numeric, so 0 also means unknown.
      long l = this.mainAccount.getLong("updt_tm");
      return l;
    }
    catch (JSONException localJSONException) {}
    return 0L;
  }
  
  @Override
  public String getPushNotificationSetting()
  {
    try
    {
      String str = this.mainAccount.getString("psh_ntfctn_set");
      return str;
    }
    catch (JSONException localJSONException) {}
    return null;
  }
  
  public SessionState getSessionState()
  {
    // A state never saved reads as the empty string and so counts as INVALID.
    if (this.context.getSharedPreferences(this.context.getPackageName(), 0).getString("sp_account_session_state", "").equalsIgnoreCase("VALID")) {
      return SessionState.VALID;
    }
    return SessionState.INVALID;
  }
}
