/*
 * Drives the app under Robolectric against the stub server to open another user's profile the way
 * the nearby list does. It checks that profile's info strip, cover, like and audio signature. The
 * @Before step seeds the user's record, premium expiry, Speex audio file and JPEG cover into the
 * server state and file store, then grants location permissions. The test then signs in as ann and
 * feeds a GPS fix until the nearby tab holds it. It opens the profile and works through its
 * controls in order, waiting on the view tree or the server state after each step.
 */
package com.galmelin.instamessage.free.profile;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexEncoder;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.LoadStatus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import stubs.server.AppData;
import stubs.server.AppUserSeed;
import stubs.server.State;

/**
 * P2: another user's profile from the nearby list: cover, info strip (gender, age, city, distance), like,
 * chat button; P4: the other user is premium, so the audio signature is offered and plays.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherProfileTest extends SignInHarness {
    /**
     * Used both as the record's cover name and as the file-store key under the user's folder, so
     * the two must stay equal for the cover to load.
     */
    static final String COVER = "bob_1500_cover.jpeg";
    State.IgUser bob;

    /**
     * Runs before each test, so every test starts with this user, record and files freshly seeded.
     */
    @Before
    public void seed() throws Exception {
        bob = server.state.addInstagramUser("bob", "bob-pass", "Bob Example");
        JSONObject record = AppUserSeed.signedUp(server.state, bob);
        // dob is epoch seconds 25 × 366 days back (790,560,000 s), which is a few days past the
        // 25th birthday, so the age cell reads 25 rather than 24. The city is a URL-encoded JSON
        // object. lat/lng lie roughly 2.2 km from the fix set in the test, a little over the
        // 1.35mi checked there.
        record.put("gender", "f").put("dob", String.valueOf(System.currentTimeMillis() / 1000 - 25L * 366 * 86400))
                .put("city", URLEncoder.encode("{\"City\":\"Austin\",\"State\":\"Texas\",\"Country\":\"United States\"}", "UTF-8"))
                .put("lat", 30.2850).put("lng", -97.7335).put("cover", COVER);
        // bob is premium and has recorded a 3 s audio signature (Speex frames, as the app records them)
        server.state.mainOfInstagramUser(bob.id).paExpire = System.currentTimeMillis() + 30L * 86400000;
        SpeexEncoder encoder = new SpeexEncoder(FrequencyBand.NARROW_BAND, 8);
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // Encodes 3 s of silence at 8000 samples a second, one frame per loop; with a 160-sample
        // frame that is 24000 / 160 = 150 frames.
        for (int i = 0; i < 3 * 8000 / encoder.getFrameSize(); i++) {
            byte[] frame = encoder.encode(new short[encoder.getFrameSize()]);
            // Each frame is written as a 4-byte little-endian length followed by the frame bytes.
            audio.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(frame.length).array());
            audio.write(frame);
        }
        // The record holds only this name; the bytes sit under the user's id in the profile_audio
        // folder, and audio_length 3.0 is what the profile later shows as 3".
        String signature = bob.id + "_" + System.currentTimeMillis() / 1000 + "_sign";
        server.fileStore.put("profile_audio", bob.id + "/" + signature, audio.toByteArray());
        record.put("audio_signature_url", signature).put("audio_length", "3.0");
        // bob's cover, 640x330, in bob's folder of the file store, where his own upload put it
        BufferedImage image = new BufferedImage(640, 330, BufferedImage.TYPE_INT_RGB);
        // An all-black image; only its 640:330 proportions are checked later, so its content does
        // not matter.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", jpeg);
        server.fileStore.put("profile", bob.id + "/" + COVER, jpeg.toByteArray());
        // Granted so the app can read the simulated GPS fix that gives the distance cell its
        // value.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void coverInfoStripDistanceLikeAndChat() throws Exception {
        MainActivity activity = startApp();
        MainTabsController tabs = ProfileSupport.signedIn(activity, "ann");
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The provider has to be enabled for simulated fixes to be delivered to listeners.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tabs.selectChatsTab();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.2672);
        here.setLongitude(-97.7431);
        here.setTime(System.currentTimeMillis());
        // The fix is sent again on each poll, so it reaches the nearby tab even if the tab starts
        // listening late; polling stops once the tab has stored a location.
        waitFor(() -> {
            shadowOf(lm).simulateLocation(here);
            return tabs.getExplorePage().nearbyTab.getLastLocation() != null;
        });

        // Only uid and username are set, as the nearby grid passes them; age, city, distance and
        // cover must come from the server record.
        UserProfile user = new UserProfile();
        user.attributes.uid = bob.id;
        user.attributes.username = "bob";
        tabs.openNearbyChat(user);
        waitFor(() -> shown(activity, R.id.tv_other_distance) && shown(activity, R.id.tv_chat));
        assertTrue(shown(activity, R.id.iv_other_gender_icon));
        assertEquals("25", ((TextView) activity.findViewById(R.id.tv_other_age)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.tv_other_city)).getText().toString().contains("Austin"));
        assertEquals("1.35mi", ((TextView) activity.findViewById(R.id.tv_other_distance)).getText().toString());

        // bob's cover comes from his folder and shows
        HSIMImageView cover = (HSIMImageView) tabs.getExplorePage().findPresentingPanel().getTopPage().getRootView()
                .findViewById(R.id.iv_profile_cover);
        waitFor(() -> cover.getImageLoadStatus() == LoadStatus.FINISHED);
        assertTrue(cover.isShown());
        Bitmap shownCover = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        // Cross-multiplied so no division rounds; a bitmap scaled to 320x165 gives 640 × 165 =
        // 105600 = 330 × 320.
        assertEquals(640 * shownCover.getHeight(), 330 * shownCover.getWidth()); // the cover's proportions

        // clickUp climbs to the nearest ancestor with a click listener, so the tap lands wherever
        // the like control's listener is set.
        ProfileSupport.clickUp(activity.findViewById(R.id.layout_unlike));
        String ann = server.state.igUserByName("ann").id;
        // The null check comes first so the lambda doesn't throw while the like request is still
        // in flight; the link must then reach status 1.
        waitFor(() -> server.state.appData.link(AppData.LIKE, ann, bob.id) != null
                && server.state.appData.link(AppData.LIKE, ann, bob.id).status == 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_chat).getVisibility());

        // bob's signature (premium) offers its play control, and a tap plays it
        waitFor(() -> shown(activity, R.id.layout_play));
        // The seeded audio_length 3.0 is shown as whole seconds followed by a double-prime.
        assertEquals("3\"", ((TextView) activity.findViewById(R.id.tv_audio_length)).getText().toString());
        ProfileSupport.clickUp(activity.findViewById(R.id.layout_play));
        // The playing-length view appears only once playback has started.
        waitFor(() -> shown(activity, R.id.tv_audio_playing_length));
    }
}
