/*
 * Sends a gallery photo from ann to bob. bob first sends ann an image, which lets the chat's
 * control bar enable multimedia. The photo menu starts a GET_CONTENT pick, and Robolectric hands
 * the result back with an 800x600 JPEG in the cache directory. The app uploads two files to bob's
 * folder in the file store and then calls message/send with their RemoteURL keys, and the test
 * checks both sides.
 */
package com.galmelin.instamessage.free.chat;

import static com.galmelin.instamessage.free.SignInHarness.waitFor;
import static com.galmelin.instamessage.free.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * after bob's photo unlocked multimedia, ann picks a photo from the gallery: thumbnail and
 * original go to the file store (HSIMDataEngine), then message/send carries their addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class SendPhotoTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        seed(server);
    }

    @Test
    public void pickFromGalleryUploadsAndSends() throws Exception {
        MainActivity activity = signedIn();
        String ann = igId(server, "ann");
        String bob = igId(server, "bob");
        // Without bob's earlier image the multimedia menu stays disabled, and the wait below would
        // never end.
        new Peer(server, "bob").sendImage(ann, 300, 300);
        deliverPushes(server, ann, 0);
        ChatPage page = openChat(activity, bob);
        waitFor(() -> page.controlBar.isMultimediaEnabled());

        page.getRootView().findViewById(R.id.iv_chat_menu_choose).performClick();
        idle(1);
        page.getRootView().findViewById(R.id.iv_chat_menu_photo).performClick();
        // The photo button starts an activity for a result; the intent is taken from the shadow so
        // the test can answer it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(activity.getCacheDir(), "gallery.jpg");
        Files.write(photo.toPath(), jpeg(800, 600));
        // The result has to carry the intent that was started, or the shadow cannot route it back
        // to the activity.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle(1);

        ChatMessage sent = page.messages.get(page.messages.size() - 1);
        assertEquals("Image", sent.getType());
        // Status 9 is what the message reaches once both uploads and message/send have finished,
        // so the inbox can be read after this wait.
        waitFor(() -> sent.getStatus() == 9);
        // The server keeps msg URL-encoded, so it is decoded before being parsed as JSON.
        JSONObject msg = new JSONObject(URLDecoder.decode(server.state.inbox(bob).get(0).getString("msg"), "UTF-8"));
        JSONArray images = msg.getJSONArray("Image");
        assertEquals(2, images.length());
        // Entry 1 carries the picked photo's own width, 800.
        assertEquals(800, images.getJSONObject(1).getJSONObject("FileSize").getInt("Width"));
        for (int i = 0; i < 2; i++) {
            // Each RemoteURL names an object stored as bob's uid plus "/" plus the key in the
            // "message" store, so both files were uploaded before sending.
            assertNotNull(server.fileStore.get("message", bob + "/" + images.getJSONObject(i).getString("RemoteURL")));
        }
    }
}
