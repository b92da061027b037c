package com.galmelin.instamessage.free.core.account;

import android.os.Looper;

import com.tormerio.account.api.AccountEvent;
import com.tormerio.account.api.AccountEventListener;
import com.tormerio.util.Logger;

/**
 * Routes each account event to the matching handler on the manager. Event types without a case are
 * ignored.
 */
class AccountManager$1 implements AccountEventListener {
    final /* synthetic */ AccountManager manager;

    AccountManager$1(AccountManager accountManager) {
        this.manager = accountManager;
    }

    @Override
    public void onAccountEvent(AccountEvent accountEvent) {
        Logger.log("onAccountUpdated - event:" + accountEvent + " thread:" + Thread.currentThread().getName() + " =MainLooper?" + (Thread.currentThread() == Looper.getMainLooper().getThread()));
        Logger.log("event.getExtraInfo():" + accountEvent.getExtraInfo());
        Logger.log("event.getErrorDescription():" + accountEvent.getErrorDescription());
        switch (accountEvent.getType()) {
            case SIGNIN_SUCCEEDED:
                // A successful sign-in goes through access$2300 with the event. The failure and
                // logout handlers get no event.
                AccountManager.access$2300(this.manager, accountEvent);
                return;
            case SIGNIN_FAILED:
                this.manager.onSignInFailed();
                return;
            case LOGOUT_SUCCEEDED:
                this.manager.onLogoutSucceeded();
                return;
            case LOGOUT_FAILED:
                this.manager.onLogoutFailed();
                return;
            case VALIDATE_SUCCEEDED:
                this.manager.onValidateSucceeded(accountEvent);
                return;
            case VALIDATE_FAILED:
                this.manager.onValidateFailed();
                return;
            // Sub-account and main-account kick-outs get the same handling. Both pass the event on
            // to onKickedOut.
            case SUB_ACCOUNT_KICKED_OUT:
            case MAIN_ACCOUNT_KICKED_OUT:
                this.manager.onKickedOut(accountEvent);
                return;
            default:
                return;
        }
    }
}
