package com.tormerio.instagram.http2;

import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A single-use request. Its transport is chosen once, in the constructor.
 */
public class HttpRequest {

  private RequestParams params = new RequestParams(this);
  private RequestThread thread;
  AbstractConnection transport;

  public HttpRequest() {
    // HttpURLConnection is used. (HttpClientTask was chosen only while an Instagram login was
    // pending, which the session manager never sets, and the check failed with a
    // NullPointerException whenever the Instagram session manager was not created yet.)
    transport = new UrlConnectionTask();
  }

  public HttpRequest setMethod(HttpMethod method) {
    params.setMethod(method);
    return this;
  }

  public HttpRequest header(String key, String value) {
    params.headers.add(key, value);
    return this;
  }

  public HttpRequest setBody(byte[] ba) {
    params.setBody(ba);
    return this;
  }

  public void setBodyFile(File file) {
    params.file = file;
  }

  public void setConnectTimeout(int millis) {
    params.connectTimeout = millis;
  }

  public void setReadTimeout(int millis) {
    params.readTimeout = millis;
  }

  public void setFollowRedirects(boolean follow) {
    params.followRedirects = follow;
  }

  public void setHeaders(HashMap headers) {
    for (Object entry : headers.entrySet()) {
      Map.Entry e = (Map.Entry) entry;
      params.headers.add(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
    }
  }

  /**
   * Runs the request on the calling thread; the listener is called on this thread before it
   * returns.
   */
  public void execute(String url, ResponseListener listener) {
    if (transport.finished || transport.canceled) return;
    transport.finished = true;
    transport.execute(url, params, listener, null, true);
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
