/*
 * Callback receiving the index of the indicator dot that was tapped.
 */
package com.tormerio.emoticon.keyboard.pager;

public abstract interface PageControlClickListener {
  public abstract void onPageControlClick(int pageIndex);
}
