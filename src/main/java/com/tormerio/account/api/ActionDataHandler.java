/*
 * Per-action hooks supplying a JSON key, building the request body and consuming the JSON response
 * for that action.
 */
package com.tormerio.account.api;

import org.json.JSONObject;

public abstract interface ActionDataHandler
{
  public abstract String getJsonKey(AccountAction paramAccountAction);
  
  public abstract JSONObject buildRequestData(AccountAction paramAccountAction);
  
  public abstract void handleResponse(AccountAction paramAccountAction, JSONObject paramJSONObject);
}
