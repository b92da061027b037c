/*
 * Signs in with location on and posts a fix beside "near". It checks that ann's coordinates and
 * geocoded city are uploaded. It then reads the nearby grid: group 0 is the recently online row
 * and group 1 the distance-sorted list. Scrolling to the end must load a second block of 20.
 */
package com.galmelin.instamessage.free.explore;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;


/** a location fix → geocode → user/update (own location and city) → nearby grid by distance, paged on scroll; recently online row. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        appUser(server, "ann", Double.NaN, 0, null);
        appUser(server, "far", 37.80, -122.42, "m");   // ~2.3 km from the fix
        appUser(server, "near", 37.7795, -122.4195, "f"); // ~30 m
        appUser(server, "nowhere", Double.NaN, 0, "f");  // no location: not nearby
        // p01 to p80 sit at latitude 37.81 + i*0.001, each farther north than the one before, so
        // their distance order is their number order.
        for (int i = 1; i <= 80; i++) { // farther away: more than one page (LBSFetchCount 80)
            // The %02d padding gives names p01 to p80.
            appUser(server, String.format("p%02d", i), 37.81 + i * 0.001, -122.42, null);
        }
        locationProviders(true);
    }

    @After
    public void stop() throws Exception {
        settle();
    }

    @Test
    public void fixUpdatesOwnLocationAndListsNearbyUsersByDistance() throws Exception {
        MainActivity activity = signedIn("ann");
        tap(activity, R.id.rl_tab_explore);
        fix(37.7793, -122.4193);
        String ann = server.state.igUserByName("ann").id;
        waitFor(() -> server.state.appUser(ann).has("lat") && server.state.appUser(ann).has("city"));
        // The stored city is URL-encoded JSON, so it is decoded and then parsed.
        JSONObject city = new JSONObject(URLDecoder.decode(server.state.appUser(ann).getString("city"), "UTF-8"));
        assertEquals("San Francisco", city.getString("City"));
        // The uploaded latitude must equal the fix within 1e-6.
        assertEquals(37.7793, server.state.appUser(ann).getDouble("lat"), 1e-6);

        NearbySection nearby = tabs(activity).getExplorePage().nearbyTab;
        waitFor(() -> nearby.adapter.getGroupSize(1) > 0 && nearby.adapter.getItem(1, 1) != null);
        UserProfile first = (UserProfile) nearby.adapter.getItem(1, 0);
        UserProfile second = (UserProfile) nearby.adapter.getItem(1, 1);
        assertEquals("near", first.attributes.username);
        assertEquals("far", second.attributes.username);
        assertTrue(first.distance < second.distance);
        assertEquals(8, nearby.adapter.getGroupSize(0)); // recently online row: the 8 most recently active
        assertEquals(20, nearby.adapter.getGroupSize(1)); // the first 20 of the page

        android.widget.ListView grid = SearchTest.find(nearby.listView);
        // Selecting the last position stands in for scrolling to the end, which requests the next
        // page.
        grid.setSelection(grid.getCount() - 1); // the user scrolls to the end: the next 20, by distance
        waitFor(() -> nearby.adapter.getGroupSize(1) == 40 && nearby.adapter.getItem(1, 39) != null);
        // Group 1 is near, far, then p01 onward, so index k holds p(k-1): index 19 is p18, and
        // index 39 is p38 in the second block.
        assertEquals("p18", ((UserProfile) nearby.adapter.getItem(1, 19)).attributes.username);
        assertEquals("p38", ((UserProfile) nearby.adapter.getItem(1, 39)).attributes.username);
    }
}
