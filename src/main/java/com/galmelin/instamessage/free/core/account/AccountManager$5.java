package com.galmelin.instamessage.free.core.account;

import com.tormerio.account.api.AccountEvent;
import com.tormerio.account.api.AccountEventListener;
import com.tormerio.util.Logger;

/**
 * Forwards the result of a push policy update to the callback given at construction.
 */
class AccountManager$5 implements AccountEventListener {
    final /* synthetic */ AccountManager manager;
    private final /* synthetic */ PushPolicyCallback val$policyCallback;

    AccountManager$5(AccountManager accountManager, PushPolicyCallback pushPolicyCallback) {
        this.manager = accountManager;
        this.val$policyCallback = pushPolicyCallback;
    }

    @Override
    public void onAccountEvent(AccountEvent accountEvent) {
        Logger.log("updatePushPolicy Event:" + accountEvent.toString());
        // With a null callback the event is only logged. Only UPDATE_INFO_SUCCEEDED and
        // UPDATE_INFO_FAILED reach the callback.
        if (this.val$policyCallback != null) {
            switch (accountEvent.getType()) {
                case UPDATE_INFO_SUCCEEDED:
                    this.val$policyCallback.onSuccess();
                    return;
                case UPDATE_INFO_FAILED:
                    this.val$policyCallback.onFailure();
                    return;
                default:
                    return;
            }
        }
    }
}
