package com.ZALLANEX.DataEngine;

class S3Connection$4 implements Runnable
{
  final S3Connection connection;
  private final String errorMessage;

  S3Connection$4(S3Connection s3Connection, String errmsg)
  {
    connection = s3Connection;
    errorMessage = errmsg;
  }

  @Override
  public void run()
  {
    if (connection.cancelled)
      return;
    connection.connFailListener.onConnFail(errorMessage);
  }
}
