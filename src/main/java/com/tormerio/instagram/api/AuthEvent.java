/*
 * Value object describing one authentication event: its type, an optional exception text, a user
 * string and an optional payload. All of these are set once in a constructor and read through
 * getters.
 */
package com.tormerio.instagram.api;

public class AuthEvent {
    
    private AuthEventType eventType;
    private String exception;
    private String user;
    private Object extraInfo;

    /**
     * Shorter form for events that carry no payload; extraInfo stays null, so toString leaves it
     * out.
     */
    public AuthEvent(AuthEventType type, String exception, String userId) {
        this.eventType = type;
        this.exception = exception;
        this.user = userId;
        this.extraInfo = null;
    }
    
    public AuthEvent(AuthEventType type, String exception, String userId, Object extraInfo) {
        this.eventType = type;
        this.exception = exception;
        this.user = userId;
        this.extraInfo = extraInfo;
    }
    
    /** 
     * Get the specific event type of this authmanager event.
     */
    public AuthEventType getEventType() {
        return eventType;
    }
    
    /** 
     * Get the concrete exception type if login failed.
     */
    public String getException() {
        return exception;
    }
    
    /** 
     * The extra information attached to this event.
     */
    public Object getExtraInfo() {
        return extraInfo;
    }

    @Override
    public String toString() {
        // Renders only the non-null fields, in a fixed order. For example, an AUTH_FAILED event
        // with exception "timeout" and no user gives {eventType:AUTH_FAILED,exception:timeout}.
        final StringBuilder sb = new StringBuilder();
        sb.append('{');
        // eventType is appended unconditionally, so an event built with a null type throws here.
        sb.append("eventType:").append(eventType.toString());
        if (null != exception) {
            sb.append(',');
            sb.append("exception:").append(exception);
        }
        if (null != user) {
            sb.append(',');
            sb.append("user:").append(user);
        }
        if (null != extraInfo) {
            sb.append(',');
            sb.append("extraInfo:").append(extraInfo.toString());
        }
        sb.append('}');
        return sb.toString();
    }
}
