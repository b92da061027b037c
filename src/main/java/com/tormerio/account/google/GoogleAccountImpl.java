/*
 * Google account with no state beyond BaseAccount; its toJson stays null because nothing here
 * assigns the inherited json field.
 */
package com.tormerio.account.google;

import android.content.Context;

import com.tormerio.account.base.BaseAccount;
import com.tormerio.account.type.AccountType;
import com.tormerio.account.type.GoogleAccount;

public class GoogleAccountImpl extends BaseAccount implements GoogleAccount {

    public GoogleAccountImpl(Context context) {
        super(context);
    }

    @Override
    public AccountType getType() {
        return AccountType.GOOGLE;
    }
}
