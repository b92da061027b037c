package com.ZALLANEX.DataEngine;

public abstract interface S3Connection$OnConnFailListener
{
  public abstract void onConnFail(String message);
}
