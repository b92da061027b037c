package com.galmelin.instamessage.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * sign in with Instagram from the start screen: sign-in page, account service sign-up, profile
 * saved; a first sign-up opens the create-profile page, whose Done leads to the main tabs; signed out and in
 * again, the returning user gets the profile the server holds (gender, birthday, signature, cover).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends SignInHarness {

    @Test
    public void firstSignUpThenMainTabs() throws Exception {
        MainActivity activity = startApp();
        signIn(activity, "ann");
        waitFor(() -> shown(activity, R.id.profile_linearlayout));
        String uid = server.state.igUserByName("ann").id;
        assertTrue(AccountManager.isLoggedIn());
        assertEquals(uid, AccountManager.getProfile().attributes.uid);
        assertEquals("ann", AccountManager.getProfile().attributes.username);
        assertFalse(shown(activity, R.id.rl_tab_explore));

        tapIconBeside(activity, R.string.create_profile);
        waitFor(() -> shown(activity, R.id.rl_tab_explore));
        assertFalse(shown(activity, R.id.profile_linearlayout));
        String gender = server.state.appUser(uid).optString("gender");
        assertFalse(gender.isEmpty());
        assertEquals(gender, AccountManager.getProfile().attributes.gender);

        // signed out; meanwhile (on another device) a birthday, a signature and a cover were stored
        signOut(activity);
        String dob = String.valueOf(System.currentTimeMillis() / 1000 - 30L * 365 * 86400);
        String cover = uid + "_" + (System.currentTimeMillis() / 1000) + "_cover.jpeg";
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap picture = Bitmap.createBitmap(640, 330, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF2E8B57);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        server.fileStore.put("profile", uid + "/" + cover, jpeg.toByteArray());
        server.state.appUser(uid).put("dob", dob).put("sign", "Hello from the lake").put("cover", cover);

        // signed in again as a returning user: no create-profile page, and the stored profile comes back
        signIn(activity, "ann");
        waitFor(() -> AccountManager.isLoggedIn() && shown(activity, R.id.rl_tab_explore));
        assertFalse(shown(activity, R.id.profile_linearlayout));
        assertEquals(gender, AccountManager.getProfile().attributes.gender);
        assertEquals(dob, AccountManager.getProfile().attributes.dob);
        assertEquals("Hello from the lake", AccountManager.getProfile().attributes.sign);
        assertEquals(cover, AccountManager.getProfile().attributes.cover);
        activity.getMainTabs().selectProfileTab();
        waitFor(() -> shown(activity, R.id.tv_birth_content) && shown(activity, R.id.iv_profile_cover));
        assertEquals(activity.getString(gender.equals("m") ? R.string.profile_data_male : R.string.profile_data_female),
                ((TextView) activity.findViewById(R.id.tv_gender_content)).getText().toString());
        assertNotEquals(activity.getString(R.string.profile_data_not_specified),
                ((TextView) activity.findViewById(R.id.tv_birth_content)).getText().toString());
        // the stored cover is fetched from the file store and shown
        waitFor(() -> new File(AccountManager.getProfilePreferences().getString("coverLocal", "")).length() == jpeg.size());
    }
}
