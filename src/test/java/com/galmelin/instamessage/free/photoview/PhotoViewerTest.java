/*
 * Robolectric UI test of the photo viewer on bob's profile. Setup signs bob up as an app user with
 * three posts: a video, an older photo, and "at the lake", added in that order. It signs ann up
 * with 120 credits. The test opens the first grid cell and checks its caption. It toggles the like
 * on the server, sends a private note and checks the stored message and ann's credits. Then it
 * moves the pager to the video and waits for the file to be fetched and played.
 */
package com.galmelin.instamessage.free.photoview;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.profile.ProfileTestAccess;
import com.eltevia.util.CacheManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

import java.net.URLDecoder;

import stubs.server.AppUserSeed;
import stubs.server.State;

/**
 * P7: a friend's photo from the profile grid: caption, like/unlike, a private note over it (costs credits);
 * swiped on to a video, which is fetched and plays.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest extends SignInHarness {
    /**
     * Filled by seed and read by the test to check server state.
     */
    State.IgUser bob;
    State.Media photo;
    State.Media video;

    @Before
    public void seed() throws Exception {
        bob = server.state.addInstagramUser("bob", "bob-pass", "Bob Example");
        // bob is signed up as an app user, which the test relies on when it waits for tv_chat on
        // his profile.
        AppUserSeed.signedUp(server.state, bob);
        // Posts are added video first and "at the lake" last; the first grid cell shows "at the
        // lake" and pager item 2 shows the video, so the newest post comes first.
        video = server.state.addVideo(bob.id, "a lake video");
        server.state.addMedia(bob.id, "older photo");
        photo = server.state.addMedia(bob.id, "at the lake");
        State.IgUser ann = server.state.igUserByName("ann");
        // signedUp returns ann's record, and gender is set on it directly.
        AppUserSeed.signedUp(server.state, ann).put("gender", "f");
        // With 120 credits, the 70 expected after one note means a note takes 50 here.
        server.state.mainOfInstagramUser(ann.id).credits = 120;
    }

    @Test
    public void likeUnlikeAndPrivateNote() throws Exception {
        MainActivity activity = startApp();
        MainTabsController tabs = ProfileTestAccess.signedIn(activity, "ann");
        ProfileTestAccess.openProfile(tabs, bob);
        waitFor(() -> shown(activity, R.id.tv_chat)); // bob uses the app: his photos take private notes
        // At least two imageview cells must be on screen before the first one is clicked.
        waitFor(() -> ProfileTestAccess.shownWithId(activity.getWindow().getDecorView(), R.id.imageview).size() >= 2);
        // Cell 0 is the newest post, "at the lake".
        ProfileTestAccess.clickUp(ProfileTestAccess.shownWithId(activity.getWindow().getDecorView(), R.id.imageview).get(0));
        // The heart icon showing means the viewer has opened.
        ProfileTestAccess.await(() -> shown(activity, R.id.iv_heart));
        assertEquals("at the lake", ((TextView) activity.findViewById(R.id.tv_photo_caption)).getText().toString());

        // ann's Instagram id is what the server stores in photo.likers.
        String ann = server.state.igUserByName("ann").id;
        // The first tap adds ann to the likers and the second removes her; each is checked on the
        // server before the next tap.
        ProfileTestAccess.tap(activity.findViewById(R.id.iv_heart));
        waitFor(() -> photo.likers.contains(ann));
        ProfileTestAccess.tap(activity.findViewById(R.id.iv_heart));
        waitFor(() -> !photo.likers.contains(ann));

        ProfileTestAccess.tap(activity.findViewById(R.id.iv_chatoverphoto));
        ProfileTestAccess.await(() -> shown(activity, R.id.ok_button)); // the first time a tip comes first
        ProfileTestAccess.tap(activity.findViewById(R.id.ok_button));
        ProfileTestAccess.await(() -> shown(activity, R.id.sendbutton));
        ((EditText) activity.findViewById(R.id.editText)).setText("nice lake");
        ProfileTestAccess.tap(activity.findViewById(R.id.sendbutton));
        waitFor(() -> !server.state.inbox(bob.id).isEmpty());
        // The stored msg is URL-encoded JSON, so it is decoded before parsing.
        JSONObject note = new JSONObject(URLDecoder.decode(server.state.inbox(bob.id).get(0).getString("msg"), "UTF-8"));
        assertEquals("nice lake", note.getJSONObject("PrivateNote").getString("Text"));
        // MediaID links the note to the photo it was written over.
        assertEquals(photo.id, note.getJSONObject("PrivateNote").getString("MediaID"));
        // 120 − 70 = 50 credits spent on the one note.
        assertEquals(70, server.state.mainOfInstagramUser(ann).credits);
        // The send panel closes once the note has gone.
        ProfileTestAccess.await(() -> !shown(activity, R.id.sendbutton));

        // swiped on to the oldest post, a video: it is fetched, its control shows, and it plays in the viewer
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_Photo_Pager);
        assertTrue(pager.isShown());
        // Index 2 is the third post newest first, which is the video, skipping the older photo at
        // 1.
        pager.setCurrentItem(2);
        ProfileTestAccess.await(() -> "a lake video".equals(((TextView) activity.findViewById(R.id.tv_photo_caption)).getText().toString()));
        // The local cache path is derived from the video URL.
        File file = new File(CacheManager.getVideoPath(video.videoUrl));
        // The download is complete when the local file length equals the server's byte count.
        ProfileTestAccess.await(() -> file.length() == server.state.file(video.videoUrl).length);
        ProfileTestAccess.await(() -> !ProfileTestAccess.shownWithId(pager, R.id.vv_video).isEmpty()
                && shadowOf((VideoView) ProfileTestAccess.shownWithId(pager, R.id.vv_video).get(0)).getCurrentVideoState() == ShadowVideoView.START);
        // The video view plays the cached file path, not the remote URL.
        assertTrue(shadowOf((VideoView) ProfileTestAccess.shownWithId(pager, R.id.vv_video).get(0)).getVideoURIString().endsWith(file.getPath()));
    }
}
