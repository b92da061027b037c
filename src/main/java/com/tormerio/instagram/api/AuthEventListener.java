package com.tormerio.instagram.api;

/**
 * Called once per event by NotifyEventListenersTask, on whichever thread runs that task.
 */
public interface AuthEventListener {
    
    /** 
     * Auth event indicates the result of one authentication.
     * 
     * @param event the invoking authentication event, refer to {@link AuthEvent}.
     */
    void onAuthEvent(AuthEvent event);
}
