package com.tormerio.instagram.http2;

import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.instagram.impl.SessionManager;

import java.util.Map;

/**
 * A single-use request. Its transport is chosen once, in the constructor.
 */
public class HttpRequest {

  private RequestParams params = new RequestParams(this);
  private RequestThread thread;
  AbstractConnection transport;

  public HttpRequest() {
    // While a login is pending, the HttpClient transport is used. Otherwise HttpURLConnection is
    // used.
    if (SessionManager.getExistingInstance().isPendingLogin()) {
      transport = new HttpClientTask();
    } else {
      transport = new UrlConnectionTask();
    }
  }

  public HttpRequest method(HttpMethod method) {
    params.setMethod(method);
    return this;
  }

  public HttpRequest header(String key, String value) {
    params.headers.add(key, value);
    return this;
  }

  public HttpRequest body(byte[] ba) {
    params.setBody(ba);
    return this;
  }

  public Map getHeaders() {
    // Returns the response headers once any exist, otherwise the request headers set so far.
    if (transport.getHeaders().size() > 0) {

      return transport.getHeaders();
    }

    return params.headers.getMap();
  }


  public boolean start(String url, Handler handler, ResponseListener listener) {
    if (transport.finished || transport.canceled) return false;
    if (TextUtils.isEmpty(url)) return false;
    if (listener == null) return false;
    if (handler == null) return false;
    // finished is set when the request starts, not when it completes, so a second start always
    // returns false.
    transport.finished = true;
    thread = new RequestThread(this, url, params, listener, handler);
    thread.start();
    return true;
  }

  public boolean start(String url, ResponseListener listener) {
    // The Handler is created on the calling thread, so that thread needs a Looper.
    return start(url, new Handler(), listener);
  }

  public void cancel() {
    if (transport.canceled) return;
    transport.abort();

  }

  boolean isCancelled() {
    return transport.canceled;
  }
}
