/*
 * States of the load-more footer, each shown through its own footer view.
 */
package com.galmelin.instamessage.free.view;

public enum LoadMoreState
  {
    NORMAL, 
    LOADING, 
    FAILED, 
    FINISHED
  }
