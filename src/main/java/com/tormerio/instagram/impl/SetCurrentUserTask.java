/*
 * Stores a username and cookie and applies them through SessionManager.setCurrentUser when run;
 * the constructor takes the username before the cookie.
 */
package com.tormerio.instagram.impl;

class SetCurrentUserTask implements Runnable {
    
    final SessionManager manager;
    private final String thisCookie;
    private final String thisUsername;

    SetCurrentUserTask(SessionManager _manager, String _username, final String _cookie) {
        manager = _manager;
        thisUsername = _username;
        thisCookie = _cookie;
    }

    @Override
    public void run() {
        manager.setCurrentUser(thisUsername, thisCookie);
    }
}
