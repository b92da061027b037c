package com.galmelin.instamessage.free.account;

import com.galmelin.instamessage.free.api.ApiRequest;
import com.eltevia.network.ResponseListener;

import org.json.JSONObject;

/**
 * Saves and broadcasts the profile only once the server accepts the update. A failure leaves the
 * stored profile unchanged.
 */
class UserSyncManager$10 implements ResponseListener {
    final UserSyncManager outer;
    private final UserProfile profile;

    UserSyncManager$10(UserSyncManager userSyncManager, UserProfile userProfile) {
        outer = userSyncManager;
        profile = userProfile;
    }

    @Override
    public void onFail(int code, boolean flag, String errorMsg) {
    }

    @Override
    public void onSuccess(Object data) {
        if (ApiRequest.isSuccessResponse((JSONObject) data))
            AccountManager.saveProfile(profile);
    }
}
