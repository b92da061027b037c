package com.galmelin.instamessage.free.account;

import static com.galmelin.instamessage.free.SignInHarness.waitFor;
import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;

import com.galmelin.instamessage.free.AppUserTest;
import com.tormerio.event.Event;
import com.tormerio.event.EventManager;
import com.tormerio.event.EventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * back in the foreground UserSyncManager reads the user's Instagram profile (users/{id}) and
 * sends what changed to the app server (user/update).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSyncTest extends AppUserTest {

    @Test
    public void instagramChangesReachTheAppServer() throws Exception {
        signedIn("me");
        // meanwhile the user renamed the Instagram account and gained a follower
        me.fullName = "Me Renamed";
        server.state.follow(server.state.addInstagramUser("fan", "fan-pass", "Fan").id, me.id);
        EventManager.getInstance().dispatch(new Event(EventType.SESSION_START));
        waitFor(() -> "Me Renamed".equals(server.state.appUser(me.id).optString("f_name"))
                && "1".equals(server.state.appUser(me.id).optString("followed_by")));
        assertEquals("Me Renamed", AccountManager.getProfile().attributes.firstName);
        assertEquals(1, AccountManager.getProfile().followedBy);
    }
}
