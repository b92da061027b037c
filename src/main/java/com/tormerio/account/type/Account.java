/*
 * Common contract: every account reports its AccountType and a JSON form.
 */
package com.tormerio.account.type;

import org.json.JSONObject;

public interface Account {
    
    AccountType getType();
    JSONObject toJson();
}
