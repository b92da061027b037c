/*
 * Drives the original-image viewer. Bob sends two photos, and a tap on the second opens the popup.
 * The popup downloads that photo's original and removes it from the stub server's file store.
 * Saving copies the original into the shared Pictures/InstaMessage album, and a fling moves the
 * viewer to the first photo. The viewer's frames come from a paused choreographer, so every wait
 * after the tap goes through waitFrames, which moves the main looper's clock forward in steps.
 */
package com.galmelin.instamessage.free.chat.originalimage;

import static com.galmelin.instamessage.free.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.view.IMGallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** tap a received photo: its original is downloaded (and taken off the server), saved to the gallery; swipe to the other one. */
@RunWith(RobolectricTestRunner.class)
public class OriginalImageTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        seed(server);
        // External storage must read as mounted for the album under the shared Pictures folder to
        // be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's shared storage
    }

    @Test
    public void downloadSaveAndSwipe() throws Exception {
        MainActivity activity = signedIn();
        Peer bob = new Peer(server, "bob");
        String ann = igId(server, "ann");
        bob.sendImage(ann, 640, 480);
        bob.sendImage(ann, 640, 480);
        deliverPushes(server, ann, 0);
        ChatPage page = openChat(activity, bob.uid);
        List<ChatMessage> photos = new ArrayList<ChatMessage>();
        // Collects received Image entries at status 6 in page order, so index 1 is the later
        // photo.
        waitFor(() -> {
            photos.clear();
            for (ChatMessage m : messages(page)) {
                if (m.getType().equals("Image") && m.getStatus() == 6) {
                    photos.add(m);
                }
            }
            return photos.size() == 2;
        });

        // Tapping the second photo opens the viewer on it and leaves the first one to swipe to.
        row(page, messages(page).indexOf(photos.get(1))).findViewById(R.id.layout_image_receive).performClick();
        // The viewer's gallery lays out again on every frame (ImagePagerAdapter.getItemId sets the
        // title text): frames come only as the clock is moved, so a wait runs the looper 100 ms at a time.
        ShadowChoreographer.setPaused(true);
        waitFrames(() -> find(activity.getMainPanel(), OriginalImagePopup.class) != null);
        OriginalImagePopup popup = find(activity.getMainPanel(), OriginalImagePopup.class);
        // downloaded, then taken off the server
        waitFrames(() -> original(photos.get(1)).exists() && server.fileStore.get("message", ann + "/" + remote(photos.get(1))) == null);

        File album = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/InstaMessage");
        // The save button is clicked on every poll, so the loop ends as soon as any file is in the
        // album.
        waitFrames(() -> {
            popup.getRootView().findViewById(R.id.tv_original_image_save).performClick();
            return album.exists() && album.list().length > 0;
        });
        // The saved copy has the same byte length as the downloaded original.
        assertEquals(original(photos.get(1)).length(), album.listFiles()[0].length());

        IMGallery gallery = (IMGallery) popup.getRootView().findViewById(R.id.original_image_gallery);
        long t = SystemClock.uptimeMillis();
        // The finger moves from x 100 to 600 with velocity 3000 along x. That is a swipe to the
        // right, toward index 0.
        gallery.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0),
                MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 600, 300, 0), 3000, 0); // swipe right: the earlier photo
        // Both the gallery's selection and the popup's own index must reach 0.
        waitFrames(() -> gallery.getSelectedItemPosition() == 0 && popup.currentIndex == 0);
    }

    /**
     * Polls done until it returns true and fails after 20 seconds of wall time. Each round
     * advances the main looper by 100 ms of virtual time, which runs due tasks and frames. It then
     * sleeps 10 ms so that background downloads can progress.
     */
    static void waitFrames(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static File original(ChatMessage m) {
        // Entry 1 of an image's files is the original and entry 0 the thumbnail, the same order
        // ChatMessageSenderTest sends. LocalPath is read through a raw Map.
        return new File(String.valueOf(((Map) m.getFiles().get(1)).get("LocalPath")));
    }

    static String remote(ChatMessage m) {
        // RemoteURL is the key, under ann's folder in the store's message bucket, that the
        // download empties.
        return String.valueOf(((Map) m.getFiles().get(1)).get("RemoteURL"));
    }
}



