package com.ZALLANEX.DataEngine;

public abstract interface S3Connection$OnConnFinishListener
{
  public abstract void onConnFinish(String message);
}
