/*
 * Covers the case where ann cannot afford a Like+. She has 40 credits, and
 * LikePlusTest.likedProfile has her like bob. Opening Like+ then shows a send button carrying the
 * add-credits text, and clicking it opens the credits list. The server's credits and the like
 * link's contribute stay as the plain like left them.
 */
package com.galmelin.instamessage.free.like;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppData;

/** L2 error path: with fewer credits than a Like+ costs, the send button offers credits and opens the credits page. */
@RunWith(RobolectricTestRunner.class)
public class LikePlusNoCreditsTest extends SignInHarness {
    String ann;
    String bob;

    @Before
    public void start() throws Exception {
        ann = appUser(server, "ann", Double.NaN, 0, null).id;
        bob = appUser(server, "bob", Double.NaN, 0, "m").id;
        // 40 is below the cost LikePlusTest observes, where one Like+ takes ann from 250 to 150
        // credits.
        server.state.mainOfInstagramUser(ann).credits = 40;
        locationProviders(false);
    }

    @After
    public void stop() throws Exception {
        settle();
    }

    @Test
    public void tooFewCreditsOpensTheCreditsPage() throws Exception {
        MainActivity activity = LikePlusTest.likedProfile(ann, bob);
        // The click goes to the parent of layout_likeplus, as likedProfile does for the like
        // button.
        click((View) activity.findViewById(R.id.layout_likeplus).getParent());
        waitFor(() -> shown(activity, R.id.sendbutton));
        TextView send = (TextView) activity.findViewById(R.id.sendbutton);
        assertEquals(activity.getString(R.string.likeplus_input_sendbutton_withaddcredits_text), send.getText().toString());
        click(send);
        waitFor(() -> shown(activity, R.id.lv_credits_add_list));
        // No credits were charged.
        assertEquals(40, server.state.mainOfInstagramUser(ann).credits);
        // contribute is still 1, the value left by the plain like alone.
        assertEquals(1, server.state.appData.link(AppData.LIKE, ann, bob).contribute);
    }
}
