/*
 * Twitter account with no state beyond BaseAccount; its toJson stays null because nothing here
 * assigns the inherited json field.
 */
package com.tormerio.account.twitter;

import android.content.Context;

import com.tormerio.account.base.BaseAccount;
import com.tormerio.account.type.AccountType;
import com.tormerio.account.type.TwitterAccount;

public class TwitterAccountImpl extends BaseAccount implements TwitterAccount {


    public TwitterAccountImpl(Context context) {
        super(context);
    }

    @Override
    public AccountType getType() {
        return AccountType.TWITTER;
    }
}
