package com.ZALLANEX.DataEngine;

import com.tormerio.http.HttpMethod;
import com.tormerio.http.HttpOperation;
import com.tormerio.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;

public class Http
{
  private boolean canceled;
  static HostnameVerifier hostnameVerifier = new Http$1();

  public Http()
  {
	  canceled = false;
  }
 

  private void processOperation(final HttpOperation operation, final String url, final long jobId) {
      Logger.log("imhttp", "processOperation start");
	  operation.execute(url, new Http$3(this, jobId, operation));
	    }

	    public static String getHttpResponse(String url, String extra)
	    {
	        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	        
	        String str = "";
	        
	        try
	        {
	        	 Logger.log("imhttp", url);
	            HttpOperation operation = new HttpOperation();
	            operation.execute(url, new Http$2(outputStream));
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
	      if (!this.canceled) {
	        this.canceled = HSIMDataEngine.getCanceled(jobId);
	      }
	      return this.canceled;
	    }

	    public void httpConnection(String url, HashMap headers, String method, byte[] bodyData, String filepath, long jobId)
	    {
	      HttpOperation HSIMOperation = new HttpOperation();
	      HSIMOperation.setConnectTimeout(100000);
	      HSIMOperation.setReadTimeout(100000);
	      HSIMOperation.setFollowRedirects(false);
	      HttpMethod requestMethod = HttpMethod.valueOf(method.toUpperCase());
	      HSIMOperation.setMethod(requestMethod);

	      if (headers != null)
		{ 
	        HSIMOperation.setHeaders(headers);
		}
	      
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
