// Part of the stand-in for the app's servers: puts a user of the app in place before a test's app signs
// in, as if that Instagram account had signed up earlier (a main account of the account service bound to
// it, the way its sign-up binds one, and the app server's record of it, to which the caller adds the
// attributes the user stored: loc/lat/lng, city, gender, …); and likes made earlier.
package stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUserSeed {

    private AppUserSeed() {
    }

    /** The main account of the Instagram user (created and bound when missing) and the record's JSON. */
    public static JSONObject signedUp(State state, State.IgUser ig) throws JSONException {
        synchronized (state) {
            if (state.mainOfInstagramUser(ig.id) == null) {
                state.bindSub(state.newMain(), new JSONObject().put("sid", ig.id).put("acnt_typ", "instagram")
                        .put("usr_nm", ig.username).put("fl_nm", ig.fullName));
            }
            return state.appUser(ig.id);
        }
    }

    /** from likes to (as u2/like/add stores it: a link in both boxes with a new sequence id). */
    public static AppData.Link like(State state, String from, String to) throws JSONException {
        synchronized (state) {
            AppData.Link like = state.appData.linkFor(AppData.LIKE, from, to);
            like.status = 1;
            like.contribute = Math.max(like.contribute, 1);
            RelationApi.touch(state, AppData.LIKE, like);
            return like;
        }
    }
}
