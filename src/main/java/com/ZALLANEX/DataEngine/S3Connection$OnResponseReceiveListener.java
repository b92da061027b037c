package com.ZALLANEX.DataEngine;

import java.util.HashMap;

public abstract interface S3Connection$OnResponseReceiveListener
{
  public abstract void onResponseReceive( HashMap headers, int statusCode);
}
