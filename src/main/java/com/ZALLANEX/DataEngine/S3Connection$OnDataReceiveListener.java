package com.ZALLANEX.DataEngine;

import android.annotation.SuppressLint;

@SuppressLint({"ParserError"})
public abstract interface S3Connection$OnDataReceiveListener
{
  public abstract void onDataReceive(byte[] data);
}
