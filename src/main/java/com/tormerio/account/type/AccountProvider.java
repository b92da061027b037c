/*
 * Public entry to the account singleton. Both getInstance forms delegate to AccountProviderImpl,
 * and the no-argument form returns null until a context-taking call has created it.
 */
package com.tormerio.account.type;

import android.content.Context;

import com.tormerio.account.base.AccountProviderImpl;

public abstract class AccountProvider {

    public static AccountProvider getInstance()
    {
        return AccountProviderImpl.peekInstance();
    }

    public static AccountProvider getInstance(Context context)
    {
        return AccountProviderImpl.getOrCreateInstance(context);
    }

    abstract public Account getAccount(AccountType type);
}
