package com.galmelin.instamessage.free.inbox;

import static com.galmelin.instamessage.free.SignInHarness.waitFor;
import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;

import com.galmelin.instamessage.free.AppUserTest;
import com.galmelin.instamessage.free.data.cache.PersonaDatabase;
import com.galmelin.instamessage.free.data.sync.model.ContactAction;
import com.galmelin.instamessage.free.data.sync.model.ContactSyncItem;
import com.galmelin.instamessage.free.data.sync.model.PayloadType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Iterator;

import stubs.server.AppData;
import stubs.server.RelationSeed;
import stubs.server.State;

/**
 * the status query after sign-in (user/query r_box_info) starts the inbox delta sync, which
 * pages the like boxes (u2/like/query/list/passive, active/all) into the persona tables; a like push
 * (sync_id) syncs again.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxSyncTest extends AppUserTest {

    @Test
    public void likesLandInThePersonaTables() throws Exception {
        State.IgUser me = server.state.igUserByName("me");
        State.IgUser bob = appUser(server, "bob", Double.NaN, 0, null);
        State.IgUser cat = appUser(server, "cat", Double.NaN, 0, null);
        RelationSeed.link(server.state, AppData.LIKE, bob.id, me.id);
        signedIn("me");
        waitFor(() -> has("LikePassiveData", mid(bob)));

        // a later like reaches the device as the server's push (GCM) and syncs the box again
        RelationSeed.link(server.state, AppData.LIKE, cat.id, me.id);
        AppData.Push push = server.state.appData.pushesTo(me.id).get(1);
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(RuntimeEnvironment.getApplication().getPackageName());
        for (Iterator<String> keys = push.bundle.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, push.bundle.get(key).toString());
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        waitFor(() -> has("LikePassiveData", mid(cat)));
    }

    /** A contact payload that carries its state only as "status" still sets the contact action. */
    @Test
    public void contactStatusAloneSetsTheAction() throws Exception {
        ContactSyncItem item = new ContactSyncItem();
        item.parseSync(new JSONObject("{\"mid\":\"m1\",\"status\":1,\"seq_id\":5}"), PayloadType.CONTACT_ACTIVE);
        assertEquals(ContactAction.CREATE, item.contactAction);
    }

    String mid(State.IgUser user) {
        return server.state.mainOfInstagramUser(user.id).mid;
    }

    static boolean has(String table, String mid) {
        Cursor c = PersonaDatabase.getInstance().database.rawQuery("SELECT mid FROM " + table + " WHERE mid=?", new String[]{mid});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }
}
