package com.ZALLANEX.DataEngine;

class S3Connection$3 implements Runnable
{
  final S3Connection connection;
  private final String finishedBody;

  S3Connection$3(S3Connection s3Connection, String finishBody)
  {
    connection = s3Connection;
    finishedBody = finishBody;
  }

  @Override
  public void run()
  {
    if (connection.cancelled)
      return;
    connection.connFinishListener.onConnFinish(finishedBody);
  }
}
