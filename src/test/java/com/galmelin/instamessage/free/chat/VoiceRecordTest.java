package com.galmelin.instamessage.free.chat;

import static com.galmelin.instamessage.free.SignInHarness.waitFor;
import static com.galmelin.instamessage.free.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.net.URLDecoder;

/**
 * hold to record a voice message (Speex) that is uploaded and sent; a press too short shows the
 * tip, a drag up off the button cancels, and the switch beside it brings the text input back. The microphone gives quiet frames at real-time pace (a real AudioRecord.read blocks until its frame is recorded).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        seed(server);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                if (fastSamples > 0) { // a span of the recording given at once
                    fastSamples -= size;
                    return size;
                }
                try {
                    Thread.sleep(size / 8); // size samples at 8 kHz
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    @After
    public void stop() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void holdToRecordSendTooShortAndCancel() throws Exception {
        MainActivity activity = signedIn();
        String bob = igId(server, "bob");
        new Peer(server, "bob").sendVoice(igId(server, "ann"), 1); // a voice message unlocks multimedia
        deliverPushes(server, igId(server, "ann"), 0);
        ChatPage page = openChat(activity, bob);
        waitFor(() -> page.controlBar.isMultimediaEnabled());
        View toVoice = page.getRootView().findViewById(R.id.tv_switchtovoice);
        assertTrue(toVoice.isShown());
        toVoice.performClick();
        View hold = page.getRootView().findViewById(R.id.tv_audio_hold);
        int before = page.messages.size();

        press(hold, 0, 50, false); // too short: the tip shows, then fades out
        assertTrue(tooShortShown);
        press(hold, 800, 600, true); // dragged up off the button: cancelled
        assertEquals(before, page.messages.size());

        press(hold, 800, 1500, false);
        ChatMessage sent = page.messages.get(page.messages.size() - 1);
        assertEquals("Audio", sent.getType());
        waitFor(() -> sent.getStatus() == 9);
        JSONObject msg = new JSONObject(URLDecoder.decode(server.state.inbox(bob).get(0).getString("msg"), "UTF-8"));
        JSONObject audio = msg.getJSONArray("Audio").getJSONObject(0);
        assertTrue(audio.getDouble("FileSize") > 1);
        assertTrue(server.fileStore.get("message", bob + "/" + audio.getString("RemoteURL")).length > 0);

        View toText = page.getRootView().findViewById(R.id.tv_switchtotext);
        assertTrue(toText.isShown()); // the way back to text is shown beside the hold button
        toText.performClick(); // back to text: the input shows again, the hold button goes
        assertTrue(page.getRootView().findViewById(R.id.edit_sendmsg).isShown());
        assertFalse(hold.isShown());

        // held without moving until the 60-second cap: the minute is recorded and sent then
        toVoice.performClick();
        int sentBefore = page.messages.size();
        fastSamples = 8000 * 60;
        Thread.sleep(800);
        int[] at = new int[2];
        hold.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, at[1] + 1, 0));
        waitFor(() -> !page.controlBar.isAudioRecording());
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, at[1] + 1, 0));
        assertEquals(sentBefore + 1, page.messages.size());
    }

    static volatile int fastSamples;

    static boolean tooShortShown;

    static boolean showsText(View v, String text) {
        if (v instanceof android.widget.TextView && v.isShown() && text.equals(((android.widget.TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (showsText(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Waits pauseMs, holds the button for holdMs (wall time, the microphone's pace), releases on it or
     * after dragging above it.
     */
    static void press(View hold, long pauseMs, long holdMs, boolean dragUp) throws InterruptedException {
        assertTrue(hold.isShown()); // a user presses only a button that is shown
        int[] at = new int[2];
        hold.getLocationInWindow(at);
        float upY = dragUp ? at[1] - 100 : at[1] + 1;
        Thread.sleep(pauseMs); // presses within 400 ms of the last release are ignored
        long t = SystemClock.uptimeMillis();
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, at[1] + 1, 0));
        idle(0);
        Thread.sleep(holdMs);
        if (dragUp) {
            hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, upY, 0));
        }
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, upY, 0));
        tooShortShown = showsText(hold.getRootView(), hold.getContext().getString(R.string.chat_voice_too_short));
        idle(0);
    }
}
