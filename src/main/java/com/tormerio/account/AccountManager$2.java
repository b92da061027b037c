package com.tormerio.account;

import com.tormerio.account.api.AccountAction;
import com.tormerio.account.api.ActionDataHandler;
import com.tormerio.util.ListenerList;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives each handler registered for the action its own section of one response, found under that
 * handler's getJsonKey.
 */
class AccountManager$2
  implements Runnable
{
  final AccountManager accountManager;
  private final AccountAction action;
  private final JSONObject json;
  
  AccountManager$2(AccountManager paramAccountManager, AccountAction paramAccountAction, JSONObject paramJSONObject)
  {
    this.accountManager = paramAccountManager;
    this.action = paramAccountAction;
    this.json = paramJSONObject;
  }
  
  @Override
  public void run()
  {
    ListenerList localListenerList = (ListenerList)this.accountManager.actionDataHandlers.get(this.action);
    if (localListenerList != null)
    {
      Iterator localIterator = localListenerList.iterator();
      while (localIterator.hasNext())
      {
        ActionDataHandler localActionDataHandler = (ActionDataHandler)localIterator.next();
        // A handler whose key is absent from the response is skipped without notice.
        if (!this.json.has(localActionDataHandler.getJsonKey(this.action))) {
          continue;
        }
        try
        {
          JSONObject localJSONObject = this.json.getJSONObject(localActionDataHandler.getJsonKey(this.action));
          if (localJSONObject != null) {
            localActionDataHandler.handleResponse(this.action, localJSONObject);
          }
        }
        catch (JSONException localJSONException)
        {
          localJSONException.printStackTrace();
        }
      }
    }
  }
}
