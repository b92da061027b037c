/*
 * Callback that receives the position which has just been selected.
 */
package com.galmelin.instamessage.free.view;

public abstract interface OnPositionSelectedListener
{
  public abstract void onPositionSelected(int position);
}
