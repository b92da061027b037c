/*
 * Callback that receives two int results together in a single call.
 */
package com.galmelin.instamessage.free.persona.dao;

public interface PairCallback {
    public void onPair(int first, int second);
}
