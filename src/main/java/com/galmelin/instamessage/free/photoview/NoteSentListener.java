/*
 * Callback the edit panel runs after a send result it treats as success.
 */
package com.galmelin.instamessage.free.photoview;

public interface NoteSentListener {
    public void onNoteSent();
}
