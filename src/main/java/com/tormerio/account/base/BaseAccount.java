/*
 * Shared base for the concrete accounts: it holds the context and a fresh ListenerList per
 * account, and toJson returns whatever the subclass last stored in json, which is null until then.
 */
package com.tormerio.account.base;

import android.content.Context;

import com.tormerio.account.type.Account;
import com.tormerio.util.ListenerList;

import org.json.JSONObject;

public abstract class BaseAccount implements Account
{
    protected Context context;
    protected ListenerList storage;
    protected JSONObject json;
    protected String sessionId;
    protected String lastModified;

    public BaseAccount( Context context)
    {
        this.context = context;
        this.storage = new ListenerList();
    }

    @Override
    public JSONObject toJson() {
        return json;
    }
}
