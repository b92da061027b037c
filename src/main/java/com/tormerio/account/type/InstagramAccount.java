/*
 * Instagram account contract that adds setCredentials, which fills its JSON form.
 */
package com.tormerio.account.type;

public interface InstagramAccount extends Account {
    public void setCredentials(String sessionId, String authClientId, String authCode);
}
