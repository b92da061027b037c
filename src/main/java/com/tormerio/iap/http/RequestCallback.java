/*
 * Receives a request's outcome along with the caller's tag; failures from BaseHttpRequest arrive
 * as "code|text".
 */
package com.tormerio.iap.http;

public abstract interface RequestCallback
{
  public abstract void onSuccess(Object result, Object tag);
  
  public abstract void onFailure(int statusCode, String message, Object tag);
}
