package com.galmelin.instamessage.free.profile;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * P4: the own audio signature (premium until a month from now): a recording under 3 s is dropped with the tip; a longer one
 * is saved (file store + user/update) and then deleted. The microphone gives quiet frames at four
 * times real time.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSignatureTest extends SignInHarness {
    JSONObject ann;

    @Before
    public void seed() throws Exception {
        ann = ProfileSupport.returningUser(server, "ann");
        server.state.mainOfInstagramUser(server.state.igUserByName("ann").id).paExpire = System.currentTimeMillis() + 30L * 86400000;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                long ns = size * 125_000L / 4; // size samples at 8 kHz, four times faster
                try {
                    Thread.sleep(ns / 1_000_000, (int) (ns % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @After
    public void clear() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void tooShortThenSaveAndDelete() throws Exception {
        ProfileSupport.signedIn(startApp(), "ann");
        app.pause().stop().destroy(); // the app opened again starts with the premium profile it stored
        MainActivity activity = startApp();
        MainTabsController tabs = activity.getMainTabs();
        ProfileSupport.closeAlerts(activity);
        tabs.selectProfileTab();
        waitFor(() -> shown(activity, R.id.tv_audio_sign_tip)); // the one-time tip over the page: tap to close
        ProfileSupport.clickUp(activity.findViewById(R.id.tv_audio_sign_tip));
        ProfileSupport.await(() -> shown(activity, R.id.iv_audio_signature));
        ProfileSupport.clickUp(activity.findViewById(R.id.iv_audio_signature));
        waitFor(() -> shown(activity, R.id.tv_record_btn));

        record(activity, 300);
        ProfileSupport.await(() -> shown(activity, R.id.tv_recording_too_short_tip));
        ProfileSupport.await(() -> !shown(activity, R.id.tv_recording_too_short_tip)); // the tip goes after a second
        record(activity, 3000);
        ProfileSupport.await(() -> shown(activity, R.id.tv_save_btn));
        ProfileSupport.tap(activity.findViewById(R.id.tv_save_btn));
        waitFor(() -> ann.optString("audio_signature_url").length() > 0);
        assertTrue(Double.parseDouble(ann.get("audio_length").toString()) >= 3);
        String url = ann.getString("audio_signature_url");
        assertNotNull(server.fileStore.get("profile_audio", ann.optString("uid", server.state.igUserByName("ann").id) + "/" + url.substring(url.lastIndexOf('/') + 1)));

        ProfileSupport.await(() -> !shown(activity, R.id.tv_record_btn)); // saving closes the recorder
        ProfileSupport.await(() -> shown(activity, R.id.layout_play)); // the profile shows the signature
        ProfileSupport.clickUp(activity.findViewById(R.id.layout_play)); // opened again to delete it
        ProfileSupport.await(() -> shown(activity, R.id.tv_delete_icon));
        ProfileSupport.tap(activity.findViewById(R.id.tv_delete_icon));
        tapDialog(activity, R.string.profile_recording_delete_content, DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> ann.optString("audio_signature_url", "x").isEmpty());
        assertEquals(0, Double.parseDouble(ann.get("audio_length").toString()), 0);
    }

    /** Taps record, lets the microphone run for wallMs, taps again to stop. */
    private static void record(MainActivity activity, long wallMs) {
        ProfileSupport.tap(activity.findViewById(R.id.tv_record_btn));
        long end = System.currentTimeMillis() + wallMs;
        while (System.currentTimeMillis() < end) { // the app's looper keeps running while the user speaks
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(5);
        }
        ProfileSupport.tap(activity.findViewById(R.id.tv_record_btn));
    }
}
