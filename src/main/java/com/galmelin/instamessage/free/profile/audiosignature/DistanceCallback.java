/*
 * Handles the response to the distance lookup for the info header. It stores the returned distance
 * in the shared profile, or -1 on failure, and redraws the info in every case.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import com.galmelin.instamessage.free.api.ApiRequest;
import com.eltevia.network.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

class DistanceCallback implements ResponseListener {

    final OtherInfoHeader owner;

    DistanceCallback(OtherInfoHeader owner) {
        this.owner = owner;
    }

    @Override
    public void onFail(int code, boolean retry, String errorPrompt) {
        owner.userInfo.distance = -1;
        owner.refreshInfo();
    }

    @Override
    public void onSuccess(Object data) {
        JSONObject response = (JSONObject) data;
        // Resetting first means an error response or a missing "distance" field leaves -1, which
        // refreshInfo treats as no distance to show.
        owner.userInfo.distance = -1;
        if (ApiRequest.isSuccessResponse(response)) {
            try {
                owner.userInfo.distance = response.getDouble("distance");
            } catch (JSONException e) {
                // IGNORE
            }
        }
        owner.refreshInfo();
    }
}
