/*
 * Reads a finished response as JSON. A non-2xx HTTP code fails at once. Otherwise the body's
 * "result" or "meta" object gives an application status, and that status decides between
 * callback.onSuccess with the whole object and notifyFailure.
 */
package com.tormerio.iap.http;

import android.os.Handler;

import com.tormerio.iap.verify.SharpLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHttpRequest
  extends BaseHttpRequest
{
  public JsonHttpRequest(String url, Handler handler, Object tag, RequestCallback callback)
  {
    super(url, handler, tag, callback);
  }
  
  protected void onComplete()
  {
    // Integer division checks the 200–299 range: 204/100 is 2 and passes, while 304/100 is 3 and
    // fails.
    if (this.responseCode / 100 != 2)
    {
      notifyFailure(0, null);
      return;
    }
    try
    {
      String jsonString = this.responseBuffer.toString();
      JSONObject jsonObj = new JSONObject(jsonString);
      // MIN_VALUE stays when the body has neither key, so such a body goes to onSuccess.
      int statusCode = Integer.MIN_VALUE;
      String des = null;
      SharpLog.log("response:" +jsonString );
      if (jsonObj.has("result"))
      {
        JSONObject result = jsonObj.getJSONObject("result");
        statusCode = result.getInt("statusCode");
        des = result.getString("desc");
      }
      else if (jsonObj.has("meta"))
      {
        JSONObject meta = jsonObj.getJSONObject("meta");
        statusCode = meta.optInt("code");
        SharpLog.log("statusCode:"+statusCode);
        if (statusCode == 200) {
          des = meta.optString("success_type");
        } else {
          des = meta.optString("error_type");
        }
        SharpLog.log("statusCode:" + statusCode);
      }
      // Only 400 and 500 count as failures here. Other codes, such as a meta code of 404, reach
      // onSuccess for the caller to inspect.
      if ((statusCode == 400) || (statusCode == 500)) {
        notifyFailure(statusCode, des);
      } else if (this.callback != null) {
        this.callback.onSuccess(jsonObj, this.tag);
      }
    }
    catch (JSONException e)
    {
      // A parse error, or a missing or mistyped key under "result", reports code 0 with the
      // exception's message.
      notifyFailure(0, e.getMessage());
    }
  }
}
