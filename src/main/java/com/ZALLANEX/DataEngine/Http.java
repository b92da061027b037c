/*
 * Runs HTTP requests through HttpRequest and reports their progress to HSIMDataEngine by job id.
 * httpConnection builds a request with timeouts, method, headers and an optional body, then
 * processOperation executes it with a listener that forwards headers and status, each downloaded
 * chunk, completion and failure to the engine. The listener checks the job's cancel state after
 * sending and on every chunk, and cancels the request once it is set. getHttpResponse is a
 * separate static path that gathers all downloaded chunks into one string.
 */
package com.ZALLANEX.DataEngine;

import android.annotation.SuppressLint;

import com.tormerio.instagram.http2.HttpMethod;
import com.tormerio.instagram.http2.HttpRequest;
import com.tormerio.instagram.http2.ResponseListener;
import com.tormerio.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class Http
{
  /**
   * Per-instance flag filled lazily by getIsStopped; once true it stays true for every job id
   * checked through this instance.
   */
  private boolean canceled;
  /**
   * Delegates every check to the platform default HostnameVerifier, so it accepts exactly the
   * hosts that verifier accepts.
   */
  static HostnameVerifier hostnameVerifier = new HostnameVerifier()
  {
    @Override
    public boolean verify(String hostname, SSLSession session)
    {
      session.getPeerHost();
      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
  };

  public Http()
  {
	  canceled = false;
  }
 

  private void processOperation(final HttpRequest operation, final String url, final long jobId) {
      Logger.log("imhttp", "processOperation start");
	  operation.execute(url, new ResponseListener()
	  {
	@Override
	@SuppressLint("NewApi")
	public void onConnectionSuccess(HttpRequest finishedOperation)
    {
      Logger.log("imhttp", "processOperation onConnectionSuccess");
	  // Only the job id goes to the engine here; data was already delivered chunk by chunk.
	  HSIMDataEngine.dataDidFinished(jobId);

    }

    @Override
    public void onRequestSent(HttpRequest sentOperation, int sentLength)
    {
      Logger.log("imhttp", "processOperation onRequestSended " + sentLength);
      // Checked once the body is sent, so a job canceled while uploading is cut off at this point.
      if (getIsStopped(jobId))
      {
        operation.cancel();
        Logger.log("imhttp", "processOperation onRequestSended cancel");
      }
    }

	@Override
	public void onResponseReceived(HttpRequest respondedOperation, int statusCode, String statusMessage, Map headers)
	{
		// Response headers are handed to the engine as a JSON object
		JSONObject obj = new JSONObject();
		// Null headers still yield an empty object, "{}"; entries with a null key are left out.
		if(headers != null){

		      Set set = headers.entrySet();
		        Iterator iterator = set.iterator();
		        while(iterator.hasNext())
		        {
		          java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
		          if(entry.getKey() != null)
		            try
		            {
		              obj.put((String)entry.getKey(), entry.getValue());
		            }
		            catch(Exception e)
		            {
		              e.printStackTrace();
		            }
		        }
		}
		
	  Logger.log("imhttp", "processOperation onResponseReceived status code " + statusCode);
		  // Headers and status are reported before the status check, so the engine receives them
		  // for failing responses too.
		  HSIMDataEngine.responseDidFinished(jobId, obj.toString(), statusCode);
	  // Any 2xx answer is a success: the store answers DELETE with 204 (No Content).
	  if (statusCode / 100 != 2)
	  {
		// 404 / 100 = 4, so a 404 cancels the request and reports failure with a null message,
		// after the headers above were already sent.
		operation.cancel();
	    Logger.log("imhttp", "processOperation cancel " + statusCode);
		  HSIMDataEngine.dataDidFailed(jobId, null);
	  }
	}

		    @Override
		    public void onConnectionFail(HttpRequest failedOperation, Exception exception)
		    {
		      Logger.log("imhttp", "processOperation onConnectionFailed");
		      String err;
		      // A missing exception is reported as the text "null", unlike the status failure
		      // above, which passes a null message.
		      if (exception == null)
		    	err = "null";
		      else
		    	  err = exception.getMessage();
				  HSIMDataEngine.dataDidFailed(jobId, err);
		    }

		    @Override
		    public void onDataDownloaded(HttpRequest receivingOperation, byte[] data)
		    {
		      // Every chunk re-checks cancellation; once the job is stopped, the chunk is dropped
		      // and the request canceled.
		      if (!getIsStopped(jobId))
		      {
		        Logger.log("imhttp", "processOperation data " + data.length);
		        HSIMDataEngine.dataDidReceive(jobId, data, data.length); 
		      }
		      else
		      {
		        operation.cancel();
		        Logger.log("imhttp", "processOperation cancel");
		      }
		    }
	  });
	    }

	    /**
	     * Collects every downloaded chunk in memory and, right after execute returns, decodes them
	     * with the platform charset. Connection failures and non-2xx statuses are only logged, so
	     * they return whatever was collected, possibly empty; a thrown exception returns "".
	     */
	    public static String getHttpResponse(String url, String extra)
	    {
	        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	        
	        String str = "";
	        
	        try
	        {
	        	 Logger.log("imhttp", url);
	            HttpRequest operation = new HttpRequest();
	            operation.execute(url, new ResponseListener()
	            {
	@Override
	public void onConnectionSuccess(HttpRequest operation)
    {
      Logger.log("imhttp", "getHttpResponse onConnectionSuccess");
    }

    @Override
    public void onRequestSent(HttpRequest operation, int sentLength)
    {
    }

    @Override
    public void onResponseReceived(HttpRequest operation, int statusCode, String statusMessage, Map headers)
    {
      Logger.log("imhttp", "getHttpResponse onResponseReceived " + statusCode);
    }

    @Override
    public void onConnectionFail(HttpRequest operation, Exception exception)
    {
      Logger.log("imhttp", "getHttpResponse onConnectionFailed");
    }

    @Override
    public void onDataDownloaded(HttpRequest operation, byte[] data)
    {
      try
      {
        Logger.log("imhttp", "getHttpResponse onDataReceived");
        // A write failure is only printed; that chunk is lost and later chunks are still appended.
        outputStream.write(data);
        return;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
	            });
	            str = outputStream.toString();
	            Logger.log("imhttp", "getHttpResponse resultStr="+str);
	            return str;
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }finally
	        {
	        	try
	            {
	            if (outputStream != null)
	              outputStream.close();
	            }
	            catch (IOException e)
	            {
	            	e.printStackTrace();
	            }
	        }
	        return "";
	    
	    }

	    @Override
	    protected void finalize()
	    {
	      Logger.log("http class release", "sucess");
	    }

	    // Once the engine reports the job as canceled, the state is kept.
	    public boolean getIsStopped(long jobId)
	    {
	      // After a true result the engine is no longer queried.
	      if (!this.canceled) {
	        this.canceled = HSIMDataEngine.getCanceled(jobId);
	      }
	      return this.canceled;
	    }

	    public void httpConnection(String url, HashMap headers, String method, byte[] bodyData, String filepath, long jobId)
	    {
	      HttpRequest HSIMOperation = new HttpRequest();
	      HSIMOperation.setConnectTimeout(100000);
	      HSIMOperation.setReadTimeout(100000);
	      // With redirects off, a 3xx answer reaches onResponseReceived, and since 301 / 100 = 3
	      // it is reported as a failure.
	      HSIMOperation.setFollowRedirects(false);
	      // The name is upper-cased first, so "post" maps to POST; a name with no matching
	      // HttpMethod constant throws IllegalArgumentException.
	      HttpMethod requestMethod = HttpMethod.valueOf(method.toUpperCase());
	      HSIMOperation.setMethod(requestMethod);

	      if (headers != null)
		{ 
	        HSIMOperation.setHeaders(headers);
		}
	      
	      // Only PUT and POST carry a body; a non-empty file path wins over bodyData, and empty
	      // bodyData sends no body.
	      if ((method.equalsIgnoreCase("PUT")) || (method.equalsIgnoreCase("POST")))
	      {
	        if ((filepath != null) && (filepath.length() > 0))
	        {
	          HSIMOperation.setBodyFile(new File(filepath));
	        }
	        else if ((bodyData != null) && (bodyData.length > 0))
	        {
	          HSIMOperation.setBody(bodyData);
	        }
	      }
	      processOperation(HSIMOperation, url,  jobId);
	    }
}
