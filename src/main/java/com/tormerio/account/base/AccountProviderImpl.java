/*
 * Lazily builds one account object per AccountType and caches it inside a process-wide singleton.
 * getOrCreateInstance creates the singleton on first use with the given context, and every account
 * built later uses that context. peekInstance only reads the singleton and returns null before
 * that first call. getAccount looks in the cache and, on a miss, picks the concrete class by type
 * and stores it, so repeated calls with the same type return the same object.
 */
package com.tormerio.account.base;

import android.content.Context;

import com.tormerio.account.facebook.FacebookAccountImpl;
import com.tormerio.account.google.GoogleAccountImpl;
import com.tormerio.account.instagram.InstagramAccountImpl;
import com.tormerio.account.phone.PhoneAccountImpl;
import com.tormerio.account.twitter.TwitterAccountImpl;
import com.tormerio.account.type.Account;
import com.tormerio.account.type.AccountProvider;
import com.tormerio.account.type.AccountType;

import java.util.HashMap;
import java.util.Map;

public class AccountProviderImpl extends AccountProvider {

    private Context context;
    private Map accountCache;
    private static AccountProviderImpl instance;

    private AccountProviderImpl(Context context) {
        this.context = context;
        accountCache = new HashMap();
    }

    public synchronized static AccountProviderImpl peekInstance() {
        return instance;
    }

    public synchronized static AccountProviderImpl getOrCreateInstance(Context context)
    {
        // Only the first call's context is kept; later calls return the existing instance and
        // ignore their argument.
        if ( instance == null )
        {
            instance = new AccountProviderImpl(context);
        }

        return instance;
    }

    @Override
    public Account getAccount(AccountType type) {
        Account account = (Account) accountCache.get(type);
        // A miss also covers UNKNOWN: no case matches it, so null is returned and a null entry is
        // cached, and every later lookup for it misses again.
        if ( account == null )
        {
            switch (type)
            {
                case PHONE:
                {
                    account = new PhoneAccountImpl(context);
                    break;
                }
                case FACEBOOK:
                {
                    account = new FacebookAccountImpl(context);
                    break;
                }
                case INSTAGRAM:
                {
                    account = new InstagramAccountImpl(context);
                    break;
                }
                case TWITTER:
                {
                    account = new TwitterAccountImpl(context);
                    break;
                }
                case GOOGLE:
                {
                    account = new GoogleAccountImpl(context);
                    break;
                }
            }

            accountCache.put(type, account);
        }

        return account;
    }
}
