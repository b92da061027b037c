package com.ZALLANEX.DataEngine;

import java.util.HashMap;

class S3Connection$1 implements Runnable
{
  final S3Connection connection;
  private final HashMap responseMap;
  private final int statusCode;

  S3Connection$1(S3Connection s3Connection, HashMap hmap, int code)
  {
    connection = s3Connection;
    responseMap = hmap;
    statusCode = code;
  }

  @Override
  public void run()
  {
    if (connection.cancelled)
      return;
    connection.responseReceiveListener.onResponseReceive(responseMap, statusCode);
  }
}
