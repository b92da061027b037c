/*
 * Robolectric UI test of two own-profile edits. It finds the signature row by its label and runs
 * the captured SignatureActivity intent by hand. It saves text containing "&", checks the
 * URL-decoded value on the server, and waits for the text to show on the profile. It then opens
 * the basic-info editor the same way, picks item 1 in the first row's dialog and saves, and the
 * server's gender turns into "m".
 */
package com.galmelin.instamessage.free.profile;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.profile.body.edit.BasicInfoEditActivity;
import com.galmelin.instamessage.free.profile.body.edit.SignatureActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLDecoder;

/** P5: edit the signature (text editor) and the gender (basic-info editor) from the own profile. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest extends SignInHarness {
    /**
     * ann's server record, read after each save.
     */
    JSONObject ann;

    @Before
    public void seed() throws Exception {
        ann = ProfileSupport.returningUser(server, "ann"); // gender f
    }

    @Test
    public void signatureAndGender() throws Exception {
        MainActivity activity = startApp();
        MainTabsController tabs = ProfileSupport.signedIn(activity, "ann");
        tabs.selectProfileTab();
        // The row is found by its label text, not by a view id.
        waitFor(() -> ProfileSupport.findText(activity.getWindow().getDecorView(), activity.getString(R.string.profile_signature)) != null);
        ProfileSupport.clickUp(ProfileSupport.findText(activity.getWindow().getDecorView(), activity.getString(R.string.profile_signature)));
        // The started intent is only recorded, so the editor is built by hand from it with
        // Robolectric.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignatureActivity.class.getName(), edit.getComponent().getClassName());
        SignatureActivity editor = Robolectric.buildActivity(SignatureActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.et_personal_data)).setText("hello & welcome");
        ProfileSupport.tap(editor.findViewById(R.id.rl_title_save));
        // Saving finishes the editor.
        waitFor(editor::isFinishing);
        assertEquals("hello & welcome", URLDecoder.decode(ann.getString("sign"), "UTF-8"));
        waitFor(() -> ProfileSupport.findText(activity.getWindow().getDecorView(), "hello & welcome") != null);

        ProfileSupport.clickUp(ProfileSupport.findText(activity.getWindow().getDecorView(), activity.getString(R.string.profile_basic)));
        Intent basic = shadowOf(activity).getNextStartedActivity();
        BasicInfoEditActivity info = Robolectric.buildActivity(BasicInfoEditActivity.class, basic).setup().get();
        ListView rows = (ListView) info.findViewById(R.id.lv_profile_basic);
        // Rows must be laid out and scrolled to the top, so child 0 is adapter position 0.
        waitFor(() -> rows.getChildCount() > 0 && rows.getFirstVisiblePosition() == 0);
        assertTrue(rows.getChildAt(0).isShown());
        // Clicking row 0 opens a choice dialog; item 1 in it is male.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // male
        ProfileSupport.tap(info.findViewById(R.id.rl_title_save));
        waitFor(info::isFinishing);
        // Gender goes from "f" to "m".
        assertEquals("m", ann.getString("gender"));
        // Closing the editors leaves the main activity running.
        assertTrue(!activity.isFinishing());
    }
}
