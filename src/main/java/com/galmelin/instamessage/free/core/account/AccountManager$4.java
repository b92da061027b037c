package com.galmelin.instamessage.free.core.account;

import com.eltevia.network.ErrorResponse;
import com.eltevia.network.ErrorType;

import java.util.Observable;
import java.util.Observer;

class AccountManager$4 implements Observer {
    final /* synthetic */ AccountManager manager;

    AccountManager$4(AccountManager accountManager) {
        this.manager = accountManager;
    }

    @Override
    public void update(Observable observable, Object obj) {
        ErrorResponse errorResponse = (ErrorResponse) obj;
        // A null payload and ACCESS_TOKEN_INVALID are not reported as network errors. obj must be
        // an ErrorResponse or null, or the cast throws.
        if (errorResponse != null && errorResponse.error != ErrorType.ACCESS_TOKEN_INVALID) {
            this.manager.onNetworkError();
        }
    }
}
