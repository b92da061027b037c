/*
 * Wraps one HttpConnection call as a request that can be queued. start builds a connection from
 * the method, the body and fixed timeouts, and the inner listener routes the connection's events
 * back into this object. Response bytes collect in responseBuffer, and the status code is captured
 * when headers arrive. On finish or failure, the subclass hook or the callback runs, then the
 * buffer is closed and the request removes itself from its RequestQueue. takeOver lets an
 * unfinished request with the same URL adopt another request's buffer, code and exception, then
 * complete through the same listener path.
 */
package com.tormerio.iap.http;

import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.connection.ConnectionListener;
import com.tormerio.connection.HttpConnection;
import com.tormerio.connection.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class BaseHttpRequest
{
  protected HttpConnection connection;
  Exception exception;
  public boolean finished = false;
  protected Handler handler;
  protected RequestMethod method;
  public RequestQueue queue;
  protected int responseCode = -1;
  protected ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream(); 
  protected Object tag;
  protected RequestCallback callback;
  protected String body;
  protected String url;
  /**
   * Every callback feeds the owning request. onFinished and onFailed both mark it finished, close
   * the buffer, drop the connection and detach it from the queue.
   */
  protected ConnectionListener listener = new ConnectionListener()
  {
	private final BaseHttpRequest owner = BaseHttpRequest.this;
    public void onFinished(HttpConnection httpConnection)
    {
      // finished is set first, so any later takeOver aimed at this request does nothing.
      owner.finished = true;
      // onComplete reads responseBuffer, so it has to run before closeBuffer.
      owner.onComplete();
      owner.closeBuffer();
      owner.connection = null;
      if (owner.queue != null) {
        // Removing the request makes the queue offer this result to the other active requests
        // through takeOver, and then start the next pending one.
        owner.queue.remove(owner);
      }
      owner.queue = null;
    }
    
    public void onProgress(HttpConnection httpConnection, int statusCode)
    {
      
    }
    
    @SuppressWarnings("rawtypes")
	public void onResponse(HttpConnection httpConnection, int statusCode, String statusMessage, Map headers)
    {
      String lengthString = null;
      // Only these two spellings are checked; with any other casing, length stays 0.
      if (headers.containsKey("Content-Length")) {
        lengthString = (String)headers.get("Content-Length");
      } else if (headers.containsKey("content-length")) {
        lengthString = (String)headers.get("content-length");
      }
      int length = 0;
      if (lengthString != null) {
        // A non-numeric header value makes parseInt throw NumberFormatException here.
        length = Integer.parseInt(lengthString);
      }
      // The base onResponseStarted keeps only the status code; the length is passed for
      // subclasses.
      owner.onResponseStarted(statusCode, length);
    }
    
    public void onFailed(HttpConnection httpConnection, Exception e)
    {
      owner.finished = true;
      owner.exception = e;
      // Failures use error code 0. A null exception gives a null message, which notifyFailure
      // turns into an empty text.
      owner.notifyFailure(0, e != null ? e.getMessage() : null);
      owner.closeBuffer();
      owner.connection = null;
      if (owner.queue != null) {
        owner.queue.remove(owner);
      }
      owner.queue = null;
    }
    
    public void onDataReceived(HttpConnection httpConnection, byte[] data)
    {
      owner.appendData(data);
    }
  };
  
  /**
   * Replays the listener's final callbacks using this request's current state. takeOver uses it so
   * a request can finish without its own network result.
   */
  private void notifyListener(boolean success)
  {
    if (success) {
      this.listener.onFinished(this.connection);
    } else {
      this.listener.onFailed(this.connection, this.exception);
    }
  }
  
  /**
   * A fresh connection is built on every start. The body is converted with getBytes() in the
   * platform default charset and is set only when non-empty.
   */
  private void buildConnection()
  {
    this.connection = new HttpConnection();
    this.connection.setRequestMethod(this.method);
    if (!TextUtils.isEmpty(this.body)) {
      this.connection.setBody(this.body.getBytes());
    }
    this.connection.setTimeout(30000);
    this.connection.setConnectTimeout(10000);
  }
  
  /**
   * An IOException from close is printed and not rethrown.
   */
  final void closeBuffer()
  {
    try
    {
      this.responseBuffer.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  protected void onComplete() {}
  
  protected void onResponseStarted(int statusCode, int length)
  {
    this.responseCode = statusCode;
  }
  
  /**
   * The message sent is "errCode|errMsg"; for example, code 0 with a null message gives "0|". The
   * status argument is the HTTP responseCode, which is -1 if no response arrived. Without a
   * callback, nothing is reported.
   */
  protected void notifyFailure(int errCode, String errMsg)
  {
    if (this.callback != null)
    {
      if (TextUtils.isEmpty(errMsg)) {
    	  errMsg = "";
      }
      this.callback.onFailure(this.responseCode, errCode + "|" + errMsg, this.tag);
    }
  }
  
  public void setMethod(String method)
  {
    // The name is upper-cased and trimmed, so " get" becomes GET. An unknown name makes
    // Enum.valueOf throw IllegalArgumentException.
    this.method = ((RequestMethod)Enum.valueOf(RequestMethod.class, method.toUpperCase().trim()));
  }
  
  protected void appendData(byte[] data)
  {
    try
    {
      this.responseBuffer.write(data);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  public boolean start()
  {
    buildConnection();
    // Returns whatever HttpConnection.start reports for this URL, handler and listener.
    return this.connection.start(this.url, this.handler, this.listener);
  }
  
  protected BaseHttpRequest(String url, Handler handler, Object tag, RequestCallback callback)
  {
    this.url = url;
    this.handler = handler;
    // GET is the default until setMethod changes it.
    this.method = RequestMethod.GET;
    this.tag = tag;
    this.callback = callback;
    this.finished = false;
  }
  
  public boolean isSameRequest(BaseHttpRequest rhs)
  {
    // Requests are matched by URL alone; method and body are not compared.
    return this.url.equals(rhs.url);
  }
  
  public void cancel()
  {
    // After a finish or failure, connection is null, so cancel does nothing.
    if (this.connection != null)
    {
      this.connection.cancel();
      this.connection = null;
      closeBuffer();
    }
  }
  
  /**
   * Acts only if this request is unfinished and has the same URL as rhs. It shares rhs's buffer
   * object, code and exception, and cancels its own connection. A non-empty buffer counts as
   * success and an empty one as failure, and both go through the listener, so completion and queue
   * removal happen as they would for its own result.
   */
  public void takeOver(BaseHttpRequest rhs)
  {
    if ((!this.finished) && (isSameRequest(rhs)))
    {
      this.responseBuffer = rhs.responseBuffer;
      this.responseCode = rhs.responseCode;
      this.exception = rhs.exception;
      if (this.connection != null) {
        cancel();
      }
      if (rhs.responseBuffer.size() > 0) {
        notifyListener(true);
      } else {
        notifyListener(false);
      }
    }
  }
  
  /**
   * queue must be set before this call; RequestQueue.add sets it. Both paths return true, so the
   * queue always moves the request to its active list.
   */
  @SuppressWarnings("unchecked")
  public boolean enqueue()
  {
    // A matching active request hands its result over when it finishes.
    for (BaseHttpRequest r : (List<BaseHttpRequest>) this.queue.getActiveRequests()) {
      if (isSameRequest(r)) {
        return true;
      }
    }
    start();
    return true;
  }
}
