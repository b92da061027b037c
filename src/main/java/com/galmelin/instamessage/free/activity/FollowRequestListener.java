/*
 * Shows the follow result as a toast. Success means the response's data.outgoing_status is
 * "follows"; any other status, a parse error or an onFail call shows the failure toast instead.
 */
package com.galmelin.instamessage.free.activity;

import android.widget.Toast;

import com.galmelin.instafriends.R;
import com.eltevia.network.ResponseListener;

import org.json.JSONObject;

class FollowRequestListener implements ResponseListener {
    final FollowNowRunnable parent;
    FollowRequestListener(FollowNowRunnable p) {
        parent = p;
    }

    /**
     * Reaches the context through FollowNowRunnable, then FollowPromptResultListener, then the
     * controller.
     */
    private void showFailure() {
        Toast.makeText(parent.parent.owner.getContext(), R.string.follow_prompt_failed,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(Object obj) {
        try {
            JSONObject resp = (JSONObject) obj;
            JSONObject data = resp.getJSONObject("data");
            String outgoingStatus = data.getString("outgoing_status");
            if (outgoingStatus != null && outgoingStatus.equals("follows")) {
                Toast.makeText(parent.parent.owner.getContext(), R.string.follow_prompt_success,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
        }
        // Also reached after the catch, so a malformed response counts as a failure.
        showFailure();
    }

    @Override
    public void onFail(int errorCode, boolean isGrayZone, String resp) {
        showFailure();
    }
}
