/*
 * Drives the Settings dialog through setHidden and checks ann's record in the stub server's state.
 * A fix first makes both lat and city appear. Hiding must remove both. Unhiding, followed by a
 * second fix, must bring them back.
 */
package com.galmelin.instamessage.free.explore;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings → hide location clears the stored location and city (user/update); showing it again relocates and uploads. */
@RunWith(RobolectricTestRunner.class)
public class HideLocationTest extends SignInHarness {
    /**
     * ann's app user id, set in start and used by every server-state check.
     */
    String ann;

    @Before
    public void start() throws Exception {
        ann = appUser(server, "ann", Double.NaN, 0, null).id;
        appUser(server, "near", 37.7795, -122.4195, "f");
        locationProviders(true);
    }

    @After
    public void stop() throws Exception {
        settle();
    }

    @Test
    public void hideThenShowLocation() throws Exception {
        MainActivity activity = signedIn("ann");
        tap(activity, R.id.rl_tab_explore);
        fix(37.7793, -122.4193);
        // The first fix must lead to an upload with both the coordinates and the city.
        waitFor(() -> server.state.appUser(ann).has("lat") && server.state.appUser(ann).has("city"));

        setHidden(activity, true);
        // Hiding removes both keys from the server record, not just the coordinates.
        waitFor(() -> !server.state.appUser(ann).has("lat") && !server.state.appUser(ann).has("city"));

        setHidden(activity, false);
        // A second, slightly moved fix is posted after unhiding, and the test waits for lat to
        // reappear.
        fix(37.7801, -122.4201);
        waitFor(() -> server.state.appUser(ann).has("lat"));
        assertTrue(server.state.appUser(ann).has("city"));
    }

    /** Settings tab → Hide location → tick or untick → OK. */
    static void setHidden(MainActivity activity, boolean hide) throws Exception {
        tap(activity, R.id.rl_tab_settings);
        tapText(activity, R.string.Hide_Location);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.cb_hidelocation)).setChecked(hide);
        // The dialog's negative button is the one pressed, so in this dialog it confirms the
        // checkbox state.
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
    }
}
