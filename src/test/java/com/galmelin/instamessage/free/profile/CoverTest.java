/*
 * Robolectric UI test of changing ann's cover. It seeds an old cover file in the stub file store,
 * taps the cover and picks the first dialog item. It answers the GET_CONTENT request with a JPEG
 * written to the cache. It runs the crop activity from the intent the app started, presses its
 * button and feeds the result back. Then it waits until the server has a new cover and the old
 * file is gone.
 */
package com.galmelin.instamessage.free.profile;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.tormerio.cropimage.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** P3: own cover from the gallery, cropped, put in the file store, saved with user/update; the old cover is deleted. */
@RunWith(RobolectricTestRunner.class)
public class CoverTest extends SignInHarness {

    @Test
    public void pickCropUploadAndSave() throws Exception {
        MainActivity activity = startApp();
        MainTabsController tabs = ProfileSupport.signedIn(activity, "ann");
        String id = server.state.igUserByName("ann").id;
        // A one-byte old cover under ann's id; its removal is part of the wait near the end.
        server.fileStore.put("profile", id + "/old_cover.jpeg", new byte[]{1});
        tabs.selectProfileTab();
        waitFor(() -> shown(activity, R.id.iv_profile_cover));

        // Storage is reported mounted before the tap, since the pick and crop steps below run
        // after it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProfileSupport.tap(activity.findViewById(R.id.iv_profile_cover));
        // Item 0 of the dialog; the next assertion shows it started a GET_CONTENT pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picture = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 800×600 JPEG at quality 90, so the cropper has an image it can decode.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The pick comes back with the picture's file URI as its data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // Handling the pick result makes the activity start the crop for a result.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The crop button is found by position: the content root's first child, its second child,
        // then that child's second child; a change to the cropper layout moves it.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) ((ViewGroup) buttons).getChildAt(1)).getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The cropper's own result intent is handed back to the main activity.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        waitFor(() -> server.state.appUser(id).has("cover") && server.fileStore.get("profile", id + "/old_cover.jpeg") == null);
        String cover = server.state.appUser(id).getString("cover");
        // The file name is the last path segment of the cover URL.
        String name = cover.substring(cover.lastIndexOf('/') + 1);
        // The new cover is stored in the same per-user folder as the old one.
        assertNotNull(server.fileStore.get("profile", id + "/" + name));
        // The directory for the crop output path exists.
        assertTrue(new File(crop.intent.getStringExtra("output_path")).getParentFile().isDirectory());
        // The upload spinner is hidden again once the save is done.
        assertEquals(View.GONE, activity.findViewById(R.id.pb_uploading).getVisibility());
    }
}
