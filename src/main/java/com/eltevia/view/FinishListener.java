/*
 * Called when a ViewAnimator finishes; the flag is false when showImmediately ended it.
 */
package com.eltevia.view;

public interface FinishListener {

    public void onFinished(boolean invokeListener);

}
