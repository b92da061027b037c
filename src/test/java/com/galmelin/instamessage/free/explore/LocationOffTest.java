/*
 * Signs in with location off and nine other users that have no location, then opens explore's
 * location-off view. It checks the two grid groups and the tip banner's market link. It then taps
 * a turn-on-location cell and confirms that the dialog leads to the system location settings.
 */
package com.galmelin.instamessage.free.explore;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


/** location off — grid from u3/popular with turn-on-location cells and the tip banner. */
@RunWith(RobolectricTestRunner.class)
public class LocationOffTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        appUser(server, "ann", Double.NaN, 0, null);
        // None of the nine users has a location, so the grid is filled without any real nearby
        // data.
        for (int i = 1; i <= 9; i++) {
            appUser(server, "user" + i, Double.NaN, 0, null);
        }
        locationProviders(false);
    }

    @After
    public void stop() throws Exception {
        settle();
    }

    @Test
    public void locationOffShowsPopularUsersWithTurnOnLocationCells() throws Exception {
        MainActivity activity = signedIn("ann");
        tap(activity, R.id.rl_tab_explore);
        LbsOffView off = tabs(activity).getExplorePage().locationOffTab;
        // Waiting for item 3 of group 1 makes sure the four user cells there are loaded, not just
        // counted.
        waitFor(() -> off.adapter.getGroupSize(1) > 0 && off.adapter.getItem(1, 3) != null);
        assertEquals(View.VISIBLE, off.rootView.getVisibility());
        assertEquals(8, off.adapter.getGroupSize(0)); // recently online: 4 users, then a masked row
        assertEquals(8, off.adapter.getGroupSize(1)); // nearby: the other 4 users and 4 hidden cells
        assertTrue(((UserProfile) off.adapter.getItem(1, 0)).attributes.username.startsWith("user"));
        waitFor(() -> shown(activity, R.id.iv_lbs_off_close)); // tip banner: opens the market page
        // The tap goes to the parent of layout_bg, the view that handles the banner click.
        click((View) activity.findViewById(R.id.layout_bg).getParent());
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("com.galmelin.instamessage.free"));

        // find is a depth-first search from the decor view, and the first rowLayout it reaches is
        // taken as the turn-on-location cell.
        View cell = find(activity.getWindow().getDecorView(), R.id.rowLayout);
        assertNotNull("turn-on-location cell", cell);
        click((View) cell.getParent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button of this dialog leads to settings; idling the main looper runs the
        // posted work, so the activity is started before the check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
    }

    /**
     * Pre-order depth-first search that tests v itself first and then its children in index order.
     * It returns the first view with the id, or null when none has it.
     */
    static View find(View v, int id) {
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), id);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
