package com.ZALLANEX.DataEngine;

class S3Connection$2 implements Runnable
{
  final S3Connection connection;
  private final byte[] data;

  S3Connection$2(S3Connection s3Connection, byte[] da)
  {
    connection = s3Connection;
    data = da;
  }

  @Override
  public void run()
  {
    if (connection.cancelled)
      return;
    connection.dataReceiveListener.onDataReceive(data);
  }
}
