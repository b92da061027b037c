package com.ZALLANEX.DataEngine;

import com.tormerio.http.HttpOperation;
import com.tormerio.http.HttpOperationListener;
import com.tormerio.util.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Map;

class Http$2 implements HttpOperationListener
{
    private final ByteArrayOutputStream stream;

    Http$2(ByteArrayOutputStream outputStream) {
		this.stream = outputStream;
	}

	@Override
	public void onConnectionSuccess(HttpOperation operation)
    {
      Logger.log("imhttp", "getHttpResponse onConnectionSuccess");
    }

    @Override
    public void onRequestSent(HttpOperation operation, int sentLength)
    {
    }

    @Override
    public void onResponseReceived(HttpOperation operation, int statusCode, String statusMessage, Map headers)
    {
      Logger.log("imhttp", "getHttpResponse onResponseReceived " + statusCode);
    }

    @Override
    public void onConnectionFailed(HttpOperation operation, Exception exception)
    {
      Logger.log("imhttp", "getHttpResponse onConnectionFailed");
    }

    @Override
    public void onDataReceived(HttpOperation operation, byte[] data)
    {
      try
      {
        Logger.log("imhttp", "getHttpResponse onDataReceived");
        stream.write(data);
        return;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
