/*
 * Seeds ann with four followers: bob, an app user, and three Instagram-only accounts, dora, eve
 * and finn. After sign-in, the friends tab's inviteSuggestions must hold exactly the three non-app
 * followers, in that order. Tapping the add-friends control must then put an AddFriendsInviteView
 * on top, checked through SearchTest.topPresented.
 */
package com.galmelin.instamessage.free.friends;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.explore.SearchTest;
import com.galmelin.instamessage.free.invite.AddFriendsInviteView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.State;

/** the friends tab suggests my followers who do not use the app (relation/invite/query/follows); "add" opens the invite. */
@RunWith(RobolectricTestRunner.class)
public class InviteSuggestionsTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        State.IgUser ann = appUser(server, "ann", Double.NaN, 0, null);
        server.state.follow(appUser(server, "bob", Double.NaN, 0, "m").id, ann.id); // uses the app: no suggestion
        for (String name : new String[]{"dora", "eve", "finn"}) {
            // Reuses an existing account by name and adds one only when it is missing.
            State.IgUser other = server.state.igUserByName(name);
            server.state.follow((other != null ? other : server.state.addInstagramUser(name, "x", name)).id, ann.id);
        }
        locationProviders(false);
    }

    @After
    public void stop() throws Exception {
        settle();
    }

    @Test
    public void suggestionsAndAddOpenTheInvite() throws Exception {
        MainActivity activity = signedIn("ann");
        tap(activity, R.id.rl_tab_friends);
        FriendsTab friends = tabs(activity).getFriendsPage();
        // Waits both for the suggestion count and for the invite list to be shown, so the list is
        // on screen before the names are read.
        waitFor(() -> friends.inviteSuggestions.size() == 3 && shown(activity, R.id.lv_invite_friends));
        List<String> names = new ArrayList<String>();
        for (Object o : friends.inviteSuggestions) {
            names.add(((UserProfile) o).attributes.username);
        }
        // The exact list also proves bob, an app user, is left out.
        assertEquals(List.of("dora", "eve", "finn"), names);

        tap(activity, R.id.rl_add_friends);
        assertTrue(SearchTest.topPresented(activity) instanceof AddFriendsInviteView);
    }
}
