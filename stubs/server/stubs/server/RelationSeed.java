// Part of the stand-in for the app's servers: puts a relation in place before a test's app signs in, as if
// one user of the app had made it earlier through the relation endpoints (a like, contact or friend link
// from one uid to another, with a new sequence id that moves both users' relation boxes, the way
// RelationApi and LikeApi record a change).
package stubs.server;

import org.json.JSONException;

public final class RelationSeed {

    private RelationSeed() {
    }

    /** An active link of kind (AppData.LIKE, CONTACT or FRIEND) from one app user to another. */
    public static AppData.Link link(State state, String kind, String fromUid, String toUid) throws JSONException {
        synchronized (state) {
            AppData.Link link = state.appData.linkFor(kind, fromUid, toUid);
            link.status = 1;
            link.contribute = Math.max(link.contribute, 1);
            RelationApi.touch(state, kind, link);
            return link;
        }
    }
}
