/*
 * Lists alert kinds, each with the key stored in the pending queue and a priority where a lower
 * number is shown first.
 */
package com.galmelin.instamessage.free.alert;

public enum AlertType {
    WHATS_NEW("WHATS_NEW", 100),
    NEW_TEMPLATE("NEW_TEMPLATE", 200),
    PROMOTE("PROMOTE", 300),
    RATE("RATE", 1000),
    GET_FOLLOWER("GET_FOLLOWER", 2000),
    ;
    
    public String key;
    public int priority;
    AlertType(String _key, int _priority) {
        this.key = _key;
        this.priority = _priority;
    }
    
    /**
     * Matches case-insensitively and returns null when no key matches.
     */
    public static AlertType fromKey(String key) {
        for(AlertType type : values()) {
            if(type.key.equalsIgnoreCase(key))
                return type;
        }
        return null;
    }

    @Override
    public String toString() {
        // Gives the priority number, e.g. "200" for NEW_TEMPLATE.
        return String.valueOf(this.priority);
    }
}
