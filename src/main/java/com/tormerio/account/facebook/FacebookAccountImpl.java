/*
 * Facebook account with no state beyond BaseAccount; its toJson stays null because nothing here
 * assigns the inherited json field.
 */
package com.tormerio.account.facebook;

import android.content.Context;

import com.tormerio.account.base.BaseAccount;
import com.tormerio.account.type.AccountType;
import com.tormerio.account.type.FacebookAccount;

public class FacebookAccountImpl extends BaseAccount implements FacebookAccount {

    public FacebookAccountImpl(Context context) {
        super(context);
    }

    @Override
    public AccountType getType() {
        return AccountType.FACEBOOK;
    }
}
