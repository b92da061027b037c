/*
 * Receives the relationship lookup started by showFollowAlert. When the current user does not yet
 * follow the configured uid, it shows a Later/Follow dialog. Both choice runnables share one map,
 * so its "action" key holds whichever choice was picked.
 */
package com.galmelin.instamessage.free.activity;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.eltevia.network.ResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class FollowPromptResultListener implements ResponseListener {
    private final String uid;
    final MainTabsController owner;
    FollowPromptResultListener(MainTabsController o, String u) {
        owner = o;
        uid = u;
    }
    @Override
    public void onSuccess(Object obj) {
        try {
            JSONObject resp = (JSONObject) obj;
            JSONObject data = resp.getJSONObject("data");
            String outgoingStatus = data.getString("outgoing_status");
            // If the user already follows, the method ends here with no dialog. A missing "data"
            // or "outgoing_status" key throws into the empty catch, so no dialog appears in that
            // case either.
            if (outgoingStatus != null && outgoingStatus.equals("follows"))
                return;

            // Text from remote config wins; the bundled string resource is only the fallback.
            final String instagramfollowText = RemoteConfigReader.getString("FollowInstaMessageAlert","text",owner.getContext().getString(R.string.follow_prompt_text));
            final Map<String, String> ifpMap = new HashMap<String, String>();
            owner.getHost().createAlertDialog(0, instagramfollowText, R.string.follow_prompt_cancel, R.string.follow_prompt_ok,
                    new FollowLaterRunnable(this, ifpMap),
                    new FollowNowRunnable(this, ifpMap, uid),
                    null);
        } catch (Exception e) {
        }
    }
    /**
     * A failed lookup shows nothing.
     */
    @Override
    public void onFail(int errorCode, boolean isGrayZone, String resp) {
    }
}
