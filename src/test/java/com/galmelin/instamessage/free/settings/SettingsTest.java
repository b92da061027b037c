/*
 * Checks the settings tab as ann against the stub server: the new marker on the hide-location row
 * and the tab's badge count, unblocking from the block list, the message and nearby push policies
 * with the in-app sound switch, and the feedback mail. Each test starts the app through
 * openSettings. It signs in through ProfileTestAccess, can mark location as hidden, and selects
 * the settings tab before returning. The tests then tap rows by their text and wait on the view
 * tree, the stored preferences or the server state.
 */
package com.galmelin.instamessage.free.settings;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.SignedInScenario;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.profile.ProfileTestAccess;
import com.galmelin.instamessage.free.settings.notification.NotificationSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import stubs.server.AppUserSeed;
import stubs.server.State;

/** S1 settings list and badges, S2 block list with unblock, S3 notification settings (message and nearby pushes), S4 feedback mail. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SignInHarness {
    /**
     * ann's user id, set in seed and used for server-side lookups and the feedback subject.
     */
    String ann;

    @Before
    public void seed() throws Exception {
        ann = server.state.igUserByName("ann").id;
        // Gives ann an app record with gender f, the same record ProfileSupport.returningUser
        // builds.
        AppUserSeed.signedUp(server.state, server.state.igUserByName("ann")).put("gender", "f");
    }

    MainActivity openSettings() throws Exception {
        return openSettings(false);
    }

    MainActivity openSettings(boolean hiddenLocation) throws Exception {
        MainActivity activity = startApp();
        MainTabsController tabs = ProfileTestAccess.signedIn(activity, "ann");
        if (hiddenLocation) { // location hidden earlier (before this version's badge): the row has "new"
            AccountManager.getLoginPreferences().edit().putBoolean("hideLocation", true).commit();
        }
        // The hideLocation flag is written after sign-in but before the settings tab is selected;
        // index 4 is the tab whose list the next wait looks for.
        tabs.findTabPanel().selectTab(4);
        waitFor(() -> shown(activity, R.id.lv_settings_list));
        return activity;
    }

    @Test
    public void listWithNewBadgeClearedOnEntering() throws Exception {
        MainActivity activity = openSettings(true);
        View hide = ProfileTestAccess.findText(activity.getWindow().getDecorView(), activity.getString(R.string.Hide_Location));
        // The new marker sits in the same row as the label, so it is looked up from the label's
        // parent.
        assertTrue(((View) hide.getParent()).findViewById(R.id.tv_is_new).isShown());
        assertTrue(SettingsPage.getBadgeCount() > 0); // the settings tab's badge count
        // Moves the clock 600 ms on, past the 500 ms window in which, per ProfileSupport.tap,
        // repeated clicks are dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        tapText(activity, R.string.Hide_Location);
        // Entering the row clears its marker, and the tab's badge count then drops to zero.
        waitFor(() -> !((View) ProfileTestAccess.findText(activity.getWindow().getDecorView(), activity.getString(R.string.Hide_Location)).getParent())
                .findViewById(R.id.tv_is_new).isShown());
        assertEquals(0, SettingsPage.getBadgeCount());
    }

    @Test
    public void blockListAndUnblock() throws Exception {
        State.IgUser bob = server.state.addInstagramUser("bob", "bob-pass", "Bob Example");
        AppUserSeed.signedUp(server.state, bob);
        // Blocking is set on the server only; the app sees it when the block list loads.
        server.state.appData.setBlocked(ann, bob.id, true);
        MainActivity activity = openSettings();
        tapText(activity, R.string.settings_blocklist_item);
        waitFor(() -> ProfileTestAccess.findText(activity.getWindow().getDecorView(), "bob") != null);

        ListView list = (ListView) activity.findViewById(R.id.lv_blocklist);
        View item = (View) ProfileTestAccess.findText(list, "bob").getParent();
        // A long click opens an item dialog; its first item unblocks, and the server must clear
        // the block before the row leaves the list.
        item.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> !server.state.appData.isBlocked(ann, bob.id));
        waitFor(() -> ProfileTestAccess.findText(list, "bob") == null);
    }

    @Test
    public void messagePushPolicyAndInAppSound() throws Exception {
        // Turns location providers on, one of the two conditions for the nearby-pushes part to
        // show.
        SignedInScenario.locationProviders(true);
        MainActivity activity = openSettings();
        tapText(activity, R.string.Push_Notification);
        waitFor(() -> shown(activity, R.id.rl_in_app_sound));
        // out of auto mode the message part shows, and its "off" is sent to the account; with local pushes
        // open (remote config) and location on, the nearby-pushes part shows too, and its "off" is stored
        assertTrue(shown(activity, R.id.rl_auto_notifications));
        // Leaving auto mode reveals both the message part and the nearby part.
        ProfileTestAccess.tap(activity.findViewById(R.id.rl_auto_notifications));
        waitFor(() -> shown(activity, R.id.msg_notifications) && shown(activity, R.id.nearby_notifications));
        ListView messages = (ListView) activity.findViewById(R.id.msg_notifications).findViewById(R.id.lv_message_notification);
        waitFor(() -> messages.getChildCount() >= 2 && messages.getChildAt(1).isShown());
        // String.valueOf turns a null setting into "null", so the comparison works before any
        // value has been set.
        String before = server.state.mainOfInstagramUser(ann).pshNtfctnSet;
        ProfileTestAccess.tap(messages.getChildAt(1));
        waitFor(() -> !String.valueOf(before).equals(server.state.mainOfInstagramUser(ann).pshNtfctnSet));
        // Reads as 1 while the key is absent; the tap on the second row stores 3.
        waitFor(() -> AccountManager.getLoginPreferences().getInt("msgPolicyValue", 1) == 3);
        ListView nearby = (ListView) activity.findViewById(R.id.nearby_notifications).findViewById(R.id.lv_message_notification);
        waitFor(() -> nearby.getChildCount() == 2 && nearby.getChildAt(1).isShown());
        ProfileTestAccess.tap(nearby.getChildAt(1));
        // Checked without waiting: the nearby choice is stored during the tap itself, with no
        // server round trip.
        assertEquals(3, AccountManager.getLoginPreferences().getInt("nearbyPolicyValue", 1));

        assertTrue(NotificationSettings.isInAppSoundOn());
        ProfileTestAccess.tap(activity.findViewById(R.id.rl_in_app_sound));
        // One tap flips the in-app sound from on to off.
        assertFalse(NotificationSettings.isInAppSoundOn());
    }

    @Test
    public void feedbackMail() throws Exception {
        MainActivity activity = openSettings();
        tapText(activity, R.string.feedback);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertNotEquals(null, mail);
        // The subject is the feedback_subject string with %1 replaced by ann's id.
        assertEquals(activity.getString(R.string.feedback_subject).replace("%1", ann), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
