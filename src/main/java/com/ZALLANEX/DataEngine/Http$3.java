package com.ZALLANEX.DataEngine;

import android.annotation.SuppressLint;

import com.tormerio.http.HttpOperation;
import com.tormerio.http.HttpOperationListener;
import com.tormerio.util.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

class Http$3 implements HttpOperationListener
{
    final Http http;
	private final long jobId;
	private final HttpOperation operation;

    Http$3(Http http, long jobId, final HttpOperation operation) {
		this.http = http;
		this.jobId = jobId;
		this.operation = operation;
	}

	
	@Override
	@SuppressLint("NewApi")
	public void onConnectionSuccess(HttpOperation finishedOperation)
    {
      Logger.log("imhttp", "processOperation onConnectionSuccess");
	  HSIMDataEngine.dataDidFinished(jobId);

    }

    @Override
    public void onRequestSent(HttpOperation sentOperation, int sentLength)
    {
      Logger.log("imhttp", "processOperation onRequestSended " + sentLength);
      if (http.getIsStopped(jobId))
      {
        operation.cancel();
        Logger.log("imhttp", "processOperation onRequestSended cancel");
      }
    }

	@Override
	public void onResponseReceived(HttpOperation respondedOperation, int statusCode, String statusMessage, Map headers)
	{
		// Response headers are handed to the engine as a JSON object
		JSONObject obj = new JSONObject();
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
		  HSIMDataEngine.responseDidFinished(jobId, obj.toString(), statusCode);
	  if (statusCode != 200)
	  {
		operation.cancel();
	    Logger.log("imhttp", "processOperation cancel " + statusCode);
		  HSIMDataEngine.dataDidFailed(jobId, null);
	  }
	}

		    @Override
		    public void onConnectionFailed(HttpOperation failedOperation, Exception exception)
		    {
		      Logger.log("imhttp", "processOperation onConnectionFailed");
		      String err;
		      if (exception == null)
		    	err = "null";
		      else
		    	  err = exception.getMessage();
				  HSIMDataEngine.dataDidFailed(jobId, err);
		    }

		    @Override
		    public void onDataReceived(HttpOperation receivingOperation, byte[] data)
		    {
		      if (!http.getIsStopped(jobId))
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
		  }
