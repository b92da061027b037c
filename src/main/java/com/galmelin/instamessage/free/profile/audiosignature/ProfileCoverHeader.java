/*
 * Shows a profile's cover image and, on the signed-in user's own root profile, lets the user
 * replace it. For any profile, refreshCover decides between a cached local file, an S3 download
 * and a default drawable, and updateLayout sizes the cover from the screen width. Replacing a
 * cover runs pick photo, crop, rename and upload to S3, set the "cover" attribute through
 * ApiRequests, then list-and-delete on S3. Each step writes its stage to "needReUpload" in the
 * profile preferences so reUploadCover can resume the chain when the app returns to the
 * foreground. A non-null connection field marks a request in flight and blocks a second one;
 * onCreate must run first, because it looks up the views every other method uses.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ZALLANEX.DataEngine.S3Connection;
import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.tormerio.util.Logger;
import com.galmelin.instamessage.free.profile.AnimationStep;
import com.galmelin.instamessage.free.profile.ProfileType;
import com.tormerio.cropimage.CropImageActivity;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.network.ResponseListener;
import com.eltevia.util.CacheManager;
import com.eltevia.util.CommonUtils;
import com.eltevia.view.HSIMImageView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ProfileCoverHeader extends Panel {
    /**
     * Views found in onCreate; they stay null until then, so no other method may run before it.
     */
    HSIMImageView coverImage;
    RelativeLayout tipLayout;
    private TextView tipText;
    private ProgressBar progressBar;

    /**
     * isPaCover starts from the constructor's profile, and the PROFILE_EVENT_USERQUERY_FINISHED
     * observer may change it later.
     */
    public ProfileCoverHeader(UserProfile userData,
            ProfileType profileType, ViewGroup parent) {
        super(parent, R.layout.profile_header_cover);
        this.userData = userData;
        this.profileType = profileType;
        this.isPaCover = userData.isPremium();
    }

    /**
     * URL of the cover last shown. refreshCover does nothing while this is non-empty and equal to
     * the profile's cover attribute, so setting it to "" forces the next refresh to run again.
     */
    String cachedUrl;
    String uploadedUrl;

    /**
     * Set when the root profile shows a default cover. The first S3 upload that succeeds
     * afterwards logs one event and clears it.
     */
    boolean coverAvailableHint = false;
    final UserProfile userData;
    final ProfileType profileType;
    /**
     * Chooses the tall 640:612 layout, crop height and PA default drawable, instead of the 640:330
     * normal ones.
     */
    boolean isPaCover;

    /**
     * Runs in this order: find the views, size the tip text, attach the click handler on the root
     * profile only, register the observers, then lay out. The cover itself is first loaded by the
     * observers, not here.
     */
    @Override
    protected void onCreate() {
     // Cover 相关控件初始化

        coverImage = (HSIMImageView) this.getRootView().findViewById(
                R.id.iv_profile_cover);
        tipLayout = (RelativeLayout) this.getRootView().findViewById(
                R.id.iv_profile_cover_tip);
        // The tip stays hidden unless refreshCover finds the root profile, when not PA, with no
        // cover at all.
        tipLayout.setVisibility(View.INVISIBLE);
        tipText = (TextView) this.getRootView().findViewById(
                R.id.iv_profile_cover_tip_text);
        // Only "fr" and "de" get smaller text (12 and 13 dip); every other language code gets 14
        // dip.
        String LANG = Locale.getDefault().getLanguage();

        if (TextUtils.equals(LANG, "fr"))// french
        {
            tipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        } else if (TextUtils.equals(LANG, "de"))// deutsch
        {
            tipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        } else { // default : english
            tipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
        progressBar = (ProgressBar) this.getRootView().findViewById(
                R.id.pb_uploading);

        // Only the user's own root profile can change its cover; other profile types get no click
        // handler.
        if (profileType == ProfileType.ME_ROOT) {
            coverImage.setOnClickListener(new View.OnClickListener() {
                // This field lives on the listener object, which every tap reuses. The dismiss
                // handler reads it to log "photolib" or "cancel", then resets it so the next
                // dialog starts from false.
                boolean pickedFromLibrary = false;
                final ProfileCoverHeader owner = ProfileCoverHeader.this;

                @Override
                public void onClick(View v) {
                    // Drops a tap that CommonUtils.isRapidCall flags, so a double tap cannot open
                    // two dialogs.
                    if (CommonUtils.isRapidCall()) {
                        return;
                    }
                    // The picker is offered only when external storage is mounted; otherwise a
                    // dialog with only an OK button explains why.
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                owner.getContext());

                        String firstItem = owner.getContext().getResources()
                                .getString(R.string.profile_choose_photo_item1);
                        builder.setItems(
                                new String[] { firstItem },
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // The list has a single entry, so which == 0 is the
                                        // photo-library choice and any other value does nothing.
                                        switch (which) {
                                        case 0: {
                                            Intent photoPickerIntent = new Intent();
                                            photoPickerIntent
                                                    .setType("image/*");
                                            photoPickerIntent
                                                    .setAction(Intent.ACTION_GET_CONTENT);

                                            // The picker's result does not come back to this class
                                            // directly: it arrives as an "HSIM_ACTIVITY_RESULT"
                                            // event. The observer is registered right after the
                                            // activity starts.
                                            owner.getHost()
                                                    .startActivityForResult(
                                                            photoPickerIntent, 0);
                                            MainApplication.eventBus
                                                    .register(owner,
                                                            "HSIM_ACTIVITY_RESULT",
                                                            new Observer() {

                                                                @Override
                                                                public void update(
                                                                        Observable observable,
                                                                        Object data) {
                                                                    // Unregisters on the first result so the observer
                                                                    // fires only once. The event data is a list whose
                                                                    // element 2 is the result Intent.
                                                                    MainApplication.eventBus
                                                                            .unregister(owner,
                                                                                    "HSIM_ACTIVITY_RESULT");
                                                                    Intent intent = (Intent) ((ArrayList<?>) data)
                                                                            .get(2);
                                                                    // A null Intent (for example when the picker is
                                                                    // backed out of) ends the flow without cropping.
                                                                    if (intent != null) {
                                                                        launchCropActivity(intent
                                                                                .getData());

                                                                        // Ends the first-time event only while
                                                                        // "login_pa_change_cover" is false; nothing here
                                                                        // sets that flag.
                                                                        if (!AccountManager
                                                                                .getProfilePreferences()
                                                                                .getBoolean(
                                                                                        "login_pa_change_cover",
                                                                                        false)) {
                                                                            FlurryReporter
                                                                                    .endEvent("PA_CoverImage_Change_FirstTime");
                                                                        }
                                                                    }
                                                                }
                                                            });
                                            pickedFromLibrary = true;
                                            break;
                                        }
                                        default:
                                            break;
                                        }

                                    }
                                }).setTitle(
                                R.string.profile_choose_photo_title);
                        AlertDialog dialog = builder.create();
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Dismissal follows any outcome, choosing the item, tapping
                                // outside or going back, so this is the one place the action-sheet
                                // result is logged.
                                if (pickedFromLibrary) {
                                    Map<String, String> actionSheet = new HashMap<String, String>();
                                    actionSheet.put("action", "photolib");
                                    FlurryReporter.logEvent(
                                            "ProfileInfo_CoverImage_Change_ActionSheet",
                                            actionSheet);
                                    pickedFromLibrary = false;
                                } else {
                                    Map<String, String> actionSheet = new HashMap<String, String>();
                                    actionSheet.put("action", "cancel");
                                    FlurryReporter.logEvent(
                                            "ProfileInfo_CoverImage_Change_ActionSheet",
                                            actionSheet);
                                }
                            }
                        });
                        // Tapping outside cancels the dialog, which still reaches the dismiss
                        // listener as a "cancel". The host context is cast to PanelActivity, so
                        // this panel must live in one.
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                        ((PanelActivity) owner.getContext())
                                .trackPersistentDialog(dialog);
                    } else {

                        // no SD card
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                owner.getContext());
                        String noSDTip = owner.getContext().getResources()
                                .getString(R.string.profile_choose_noSD_tip);
                        // The message is shown as a list item with no click handler; only OK
                        // closes the dialog, besides tapping outside.
                        builder.setItems(new String[] { noSDTip }, null)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                dialog.dismiss();
                                            }
                                        });

                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                        ((PanelActivity) owner.getContext())
                                .trackPersistentDialog(dialog);
                    }
                }
            });
        }
        // Registered for every profile type. Any non-zero stored stage calls reUploadCover, which
        // acts only on START_UPLOAD and UPLOAD_TO_S3_SUCCEED, so an upload interrupted by going to
        // the background resumes here.
        MainApplication.eventBus.register(this, "HSIM_APP_ENTER_FOREGROUND",
                new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        long status = AccountManager.getProfilePreferences()
                                .getLong("needReUpload", 0);
                        Logger.log("reUploadCover: needReUpload=" + status);
                        if (status != 0) {
                            reUploadCover();
                        }
                    }

                });

        observe("PROFILE_EVENT_USERQUERY_FINISHED", new Observer() {
            @Override
            public void update(final Observable observable, final Object data) {
                // The event's profile only feeds isPaCover; refreshCover still reads the userData
                // field given to the constructor.
                UserProfile userData = (UserProfile) data;
                // For OTHER profiles the flag is copied only when the new data is premium, so this
                // observer never turns an OTHER PA cover back to normal. ME_ROOT always follows
                // the new value.
                if (profileType == ProfileType.ME_ROOT
                        || (profileType == ProfileType.OTHER && userData
                                .isPremium())) {
                    isPaCover = userData.isPremium();
                }
                ProfileCoverHeader.this.updateLayout();
                ProfileCoverHeader.this.refreshCover();
            }
        });
        observe("PROFILE_EVENT_ANIMATION_DID_FINISH", new Observer() {
            @Override
            public void update(final Observable observable, final Object data) {
                AnimationStep animationStep = (AnimationStep) data;
                // Only the last animation step triggers a refresh; earlier steps are ignored.
                if (animationStep == AnimationStep.LAST) {
                    ProfileCoverHeader.this.refreshCover();
                }
            }
        });

        updateLayout();
    }

    /**
     * Builds fresh progress-bar params on each call, so rules from an earlier call never build up.
     * On a 1080 px wide screen, PA gives a cover 1080*612/640 = 1032 px high with the bar's top at
     * 1032*70/100 = 722 px; normal gives 556 px with the bar centered.
     */
    final void updateLayout() {
        tipLayout.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams coverLP = (RelativeLayout.LayoutParams) coverImage
                .getLayoutParams();
        RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams(
                PanelActivity.dpToPx(30.0F), PanelActivity.dpToPx(30.0F));
        if (this.isPaCover) { // PA
            coverLP.height = getCoverHeight();
            progressBarLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressBarLP.topMargin = coverLP.height * 70 / 100;
        } else {
            coverLP.height = getNormalCoverHeight();
            progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        coverImage.setLayoutParams(coverLP);
        progressBar.setLayoutParams(progressBarLP);
    }

    /**
     * Default drawable used by the non-ME_ROOT branches and as loadImage's fallback; the root
     * profile without a cover uses coverimage_default_me instead when not PA.
     */
    final int getDefaultCoverResId() {
        return ((isPaCover) ? R.drawable.coverimage_default_pa
                : R.drawable.coverimage_default_1);
    }

    /**
     * The files path and the Instagram id are joined as is, with no separator added; callers
     * append "/" and the file name.
     */
    final String getCoverDirectory() {
        return CacheManager.getFilesDirPath()
                + AccountManager.getInstagramId();
    }

    /**
     * Returns the last segment after splitting on the given regex, with every ".jpeg" removed, or
     * null for an empty or null URL. For "profile/42_1000_r.jpeg" and "/" it yields "42_1000_r",
     * which callers use as a file name.
     */
    private String extractCoverName(String remoteURL, String regular) {
        String coverName = null;

        if (!TextUtils.isEmpty(remoteURL)) {
            String[] coverInfo = remoteURL.split(regular);
            coverName = coverInfo[coverInfo.length - 1];
            coverName = coverName.replace(".jpeg", "");
        }

        return coverName;
    }

    /**
     * Only runs the lookup when the cover attribute differs from cachedUrl or nothing is cached.
     * OTHER profiles use the cache directory keyed by cover name; the root profile weighs the
     * "coverLocal" file against the remote URL.
     */
    final void refreshCover() {
        tipLayout.setVisibility(View.INVISIBLE);

        if (TextUtils.isEmpty(cachedUrl)
                || !TextUtils.equals(this.userData.attributes.cover, cachedUrl)) {

            if (profileType == ProfileType.OTHER) {
                if (TextUtils.isEmpty(this.userData.attributes.cover)) {
                    coverImage.setBackgroundResource(getDefaultCoverResId());
                    // An empty attribute is stored as cachedUrl, which keeps cachedUrl empty, so
                    // every later refresh repeats this check.
                    cachedUrl = userData.attributes.cover;
                } else {
                    String coverName = extractCoverName(
                            this.userData.attributes.cover, "/");
                    File coverFile = new File(CacheManager.getCacheDir() + "/"
                            + coverName + ".jpeg");

                    if (coverFile.exists()) {
                        coverImage.loadImage(CacheManager.getCacheDir() + "/"
                                + coverName + ".jpeg", false,
                                getDefaultCoverResId(), null);
                        cachedUrl = userData.attributes.cover;
                    } else {
                        // cachedUrl is left unchanged here; the download's finish listener sets
                        // it, so a failed download is retried on the next refresh.
                        downloadCover(userData.attributes.cover);
                    }
                }
            } else {
                String localPath = AccountManager.getProfilePreferences()
                        .getString("coverLocal", "");

                // For the root profile cachedUrl is set before any download; a failed download is
                // therefore not retried until the attribute changes.
                cachedUrl = userData.attributes.cover;

                if (!TextUtils.isEmpty(cachedUrl) && !TextUtils.isEmpty(localPath)) {
                    String localCoverName = extractCoverName(localPath, "/");
                    String remoteCoverName = extractCoverName(cachedUrl, "/");
                    // keep whichever cover is newer
                    if (!localCoverName.startsWith(remoteCoverName)) {
                        if (localCoverName.compareTo(remoteCoverName) > 0) {
                            cachedUrl = "";
                        } else {
                            localPath = "";
                        }
                    }
                }
                // An empty path never exists as a file, so a cleared or missing local path falls
                // through to a download or a default drawable.
                File coverFile = new File(localPath);

                if (coverFile.exists()) {
                    coverImage.loadImage(localPath, false,
                            getDefaultCoverResId(), null);
                } else if (!TextUtils.isEmpty(cachedUrl)) {
                    downloadCover(cachedUrl);
                } else {
                    // Types that are neither OTHER nor ME_ROOT reach the else branch and get the
                    // plain default without the tip.
                    if (profileType == ProfileType.ME_ROOT) {
                        coverImage.setBackgroundResource(isPaCover ? R.drawable.coverimage_default_pa : R.drawable.coverimage_default_me);
                        if(!isPaCover){
                            tipLayout.setVisibility(View.VISIBLE);
                        }
                        coverAvailableHint = true;
                    } else {
                        coverImage.setBackgroundResource(isPaCover ? R.drawable.coverimage_default_pa : R.drawable.coverimage_default_1);
                    }
                }
            }
        }
    }

    /**
     * Ratio 330/640 of the screen width, matching the crop output of 640x330 for normal covers.
     */
    public int getNormalCoverHeight() {
        return PanelActivity.getDisplayMetrics().widthPixels * 330 / 640;
    }

    /**
     * Ratio 612/640 of the screen width, matching the 640x612 crop output for PA covers.
     */
    public int getCoverHeight() {
        return PanelActivity.getDisplayMetrics().widthPixels * 612 / 640;
    }

    /**
     * Only the root profile keeps its covers in the per-user directory. Every file there whose
     * absolute path differs, ignoring case, from "coverLocal" is deleted, so an empty "coverLocal"
     * deletes them all.
     */
    final void deleteOldCovers() {
        if (profileType == ProfileType.ME_ROOT) {
            String localCoverPath = AccountManager.getProfilePreferences()
                    .getString("coverLocal", "");

            File dirCoverRoot = new File(getCoverDirectory());
            for (File f : dirCoverRoot.listFiles()) {
                if (!f.getAbsolutePath().equalsIgnoreCase(localCoverPath)) {
                    f.delete();
                }
            }

        }
    }

    /**
     * Resumes the chain from the stored stage. The API step needs the URL in "needReUpdatePath",
     * which only a failed attribute update writes; when it is empty nothing happens.
     */
    final void reUploadCover() {
        Logger.log("==myCoverRemote:reUploadCover");
        SharedPreferences pref = AccountManager.getProfilePreferences();
        UploadStage needReUpload = UploadStage.fromValue(pref.getLong("needReUpload", 0));

        switch (needReUpload) {

        case START_UPLOAD: {
            uploadCoverToS3();
            break;
        }
        case UPLOAD_TO_S3_SUCCEED: {
            String url = pref.getString("needReUpdatePath", "");
            if (!TextUtils.isEmpty(url)) {
                updateCoverToIhs(url);
            }
            break;
        }

        default:
            break;

        }

    }

    /**
     * Each field is non-null only while its request runs. The callbacks reset them, which lets a
     * later call start a new request, and destroy cancels whatever is still running.
     */
    S3Connection s3UploadConnection, s3DownloadConnection, s3ListConnection;
    ApiRequest ihsUpdateConnection;

    /**
     * Does nothing while a download runs. On success the saved path from "Result" is shown and
     * cachedUrl recorded; a JSON error leaves cachedUrl as it was. On failure the root profile
     * clears "coverLocal".
     */
    private void downloadCover(String url) {
        if (s3DownloadConnection == null) {
            tipLayout.setVisibility(View.INVISIBLE);
            setTransferring(true);
            s3DownloadConnection = new S3Connection(new Handler());
            s3DownloadConnection
                    .setOnConnFinishListener(new S3Connection.OnConnFinishListener() {

                        @Override
                        public void onConnFinish(String result) {

                            try {
                                JSONObject resultObj = new JSONObject(result);
                                String savePath = resultObj
                                        .getString("Result");

                                FlurryReporter.logEvent("S3RequestSend_GET",
                                        new HashMap<String, String>());
                                showLocalCover(savePath);
                                // Records the profile's current cover attribute rather than the
                                // url argument; for the root profile they are the same string,
                                // because refreshCover passed cachedUrl after setting it from that
                                // attribute.
                                cachedUrl = userData.attributes.cover;

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Runs after every finish, but only the root profile deletes anything,
                            // keeping the cover just stored as "coverLocal".
                            deleteOldCovers();
                            s3DownloadConnection = null;

                            setTransferring(false);

                        }
                    });

            s3DownloadConnection
                    .setOnConnFailListener(new S3Connection.OnConnFailListener() {

                        @Override
                        public void onConnFail(String message) {

                            Logger.log("s3DownloadConnection 5 onConnFail:"
                                    + message);

                            if (profileType == ProfileType.ME_ROOT) {
                                AccountManager.getProfilePreferences().edit()
                                        .putString("coverLocal", "").commit();
                            }
                            s3DownloadConnection = null;

                            setTransferring(false);
                        }
                    });

            // Server time in seconds is the request timestamp for every S3 call in this class.
            long now = AccountManager.getServerTime() / 1000;
            String coverName = extractCoverName(url, "/");

            String instagramId = AccountManager.getInstagramId();
            String path;
            if(profileType == ProfileType.ME_ROOT){
                // mkdir creates only the last level, so the files directory must already exist.
                if (!(new File(getCoverDirectory() + "/")).exists()) {
                    (new File(getCoverDirectory() + "/")).mkdir();
                }
            }
            // OTHER covers go to the cache directory under the same name refreshCover looks up, so
            // the next refresh for that URL loads the file instead of downloading.
            if (profileType == ProfileType.OTHER) {
                path = CacheManager.getCacheDir() + "/" + coverName
                        + ".jpeg";
            } else {
                path = getCoverDirectory() + "/" + coverName
                        + ".jpeg";
            }

            // Another user's cover lies in that user's folder, as the audio signature's does.
            s3DownloadConnection.getObject(new String("profile"), now, path,
                    url, profileType == ProfileType.OTHER ? userData.attributes.uid : instagramId);

        }
    }

    /**
     * Crops to 640 wide and 612 or 330 high and writes the result to id_seconds_r.jpeg in the
     * cover directory. The result comes back as an "HSIM_ACTIVITY_RESULT" event whose element 1 is
     * the result code.
     */
    private void launchCropActivity(Uri uri) {
        tipLayout.setVisibility(View.INVISIBLE);
        final Intent intent1 = new Intent(getHost(), CropImageActivity.class);

        intent1.putExtra("output_x", 640);
        intent1.putExtra("output_y",
                (isPaCover) ? 612 : 330);

        intent1.putExtra("scale", true);
        intent1.putExtra("image_uri", uri);

        // Captured once so the observer can rebuild exactly the output path sent to the crop
        // activity.
        final long now = AccountManager.getServerTime() / 1000;

        final String coverLocal = getCoverDirectory() + "/"
                + AccountManager.getInstagramId() + "_" + now + "_r"
                + ".jpeg";
        intent1.putExtra("output_path", coverLocal);

        getHost().startActivityForResult(intent1, 0);
        MainApplication.eventBus.register(this, "HSIM_ACTIVITY_RESULT",
                new Observer() {

                    @Override
                    public void update(Observable observable, Object data) {
                        Logger.log("HSIM_ACTIVITY_RESULT");
                        MainApplication.eventBus.unregister(ProfileCoverHeader.this,
                                "HSIM_ACTIVITY_RESULT");
                        int resultCode = (Integer) ((List<?>) data).get(1);

                        // Any result other than RESULT_OK leaves the old cover, preferences and
                        // stage as they were.
                        if (resultCode == Activity.RESULT_OK) {
                            String iid = AccountManager.getInstagramId();
                            String coverLocal = getCoverDirectory()
                                    + "/" + iid + "_" + now + "_r"
                                    + ".jpeg";
                            coverImage
                                    .loadImage(coverLocal, false,
                                            getDefaultCoverResId(), null);
                            tipLayout.setVisibility(View.INVISIBLE);

                            SharedPreferences pref = AccountManager
                                    .getProfilePreferences();
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("coverLocal", coverLocal);
                            // The stage is committed before reUploadCover because that method
                            // reads it back from preferences. If the upload is cut off, the
                            // foreground observer finds START_UPLOAD and starts again.
                            editor.putLong("needReUpload",
                                    UploadStage.START_UPLOAD.value);
                            editor.commit();

                            ProfileCoverHeader.this.setTransferring(true);
                            reUploadCover();

                            // Posts this event with null data once a cropped cover has been
                            // accepted, while the upload is still running.
                            MainApplication.eventBus
                                    .postWithData("LOGIN_USER_PROFILE_FINISHED",
                                            null);
                        }
                    }
                });
    }

    /**
     * Any exception from loading is printed and swallowed, so a bad file leaves the default image
     * and, for the root profile, also skips saving "coverLocal".
     */
    private void showLocalCover(String savePath) {

        try {
            coverImage
                    .loadImage(savePath, false, getDefaultCoverResId(), null);
            if (profileType == ProfileType.ME_ROOT) {
                SharedPreferences pref = AccountManager
                        .getProfilePreferences();
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("coverLocal", savePath);
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once if an upload is running, and cancels any S3 listing or attribute update so a
     * stale URL cannot be applied over the new cover.
     */
    private void uploadCoverToS3() {
        if (s3UploadConnection != null) {
            return;
        }
        if (s3ListConnection != null) {
            s3ListConnection.cancel();
        }
        if (ihsUpdateConnection != null) {
            ihsUpdateConnection.cancel();
            ihsUpdateConnection = null;
        }

        s3UploadConnection = new S3Connection(new Handler());
        s3UploadConnection.setOnConnFinishListener(new S3Connection.OnConnFinishListener() {
            @Override
            public void onConnFinish(String result) {
                Logger.log("S3Reupload success");
                SharedPreferences pref = AccountManager
                        .getProfilePreferences();
                SharedPreferences.Editor editor = pref.edit();
                // UPLOAD_TO_S3_SUCCEED is committed before the attribute update starts, so a
                // resume after this point skips the upload and goes to updateCoverToIhs.
                editor.putLong("needReUpload",
                        UploadStage.UPLOAD_TO_S3_SUCCEED.value);
                editor.commit();
                try {
                    JSONObject resultObj = new JSONObject(result);
                    // uploadedUrl is only recorded here. reportUpdateFailure saves the URL
                    // given to updateCoverToIhs as needReUpdatePath for a later retry.
                    uploadedUrl = resultObj
                            .getString("Result");
                } catch (Exception e) {
                }
                try {
                    JSONObject resultObj = new JSONObject(result);
                    String url = resultObj.getString("Result");
                    updateCoverToIhs(url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                s3UploadConnection = null;

                FlurryReporter.logEvent("S3RequestSend_PUT",
                        new HashMap<String, String>());
                if (coverAvailableHint) {
                    FlurryReporter.logEvent(
                            "ProfileInfo_CoverImage_isAvailble",
                            new HashMap<String, String>());
                    coverAvailableHint = false;
                }
            }
        });
        s3UploadConnection.setOnConnFailListener(new S3Connection.OnConnFailListener() {
            @Override
            public void onConnFail(String message) {
                // The stage stays at START_UPLOAD, so the next return to the foreground tries the
                // upload again.
                Logger.log(" S3Reupload fail" + message);

                setTransferring(false);
                s3UploadConnection = null;
            }
        });

        long now = AccountManager.getServerTime() / 1000;
        SharedPreferences pref = AccountManager.getProfilePreferences();

        String existingCover = pref.getString("coverLocal", "");

        // Without a stored local cover there is nothing to upload; the new connection is dropped
        // and no request is made.
        if (TextUtils.isEmpty(existingCover)) {
            s3UploadConnection = null;
            return;
        }
        // The file is renamed to a fresh timestamp before upload, and "coverLocal" is updated to
        // match. For example, "42_1000_r.jpeg" becomes "42_1005_r.jpeg" when server time has moved
        // five seconds on.
        String path = getCoverDirectory() + "/"
                + AccountManager.getInstagramId() + "_" + now + "_r"
                + ".jpeg";

        File existingFile = new File(existingCover);
        File renamedFile = new File(path);

        existingFile.renameTo(renamedFile);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("coverLocal", path);
        edit.commit();

        s3UploadConnection.putObject(new String("profile"), now, path, null,
                AccountManager.getInstagramId());
        Logger.log("reUploadCover s3UploadConnection start ");
    }

    /**
     * Does nothing while an update runs or when no Instagram id is stored. A response that is not
     * a success is handled like a network failure.
     */
    private void updateCoverToIhs(String url) {
        if (ihsUpdateConnection != null) {
            return;
        } else {
            final String instagramId = AccountManager.getInstagramId();
            if (TextUtils.isEmpty(instagramId))
                return;
            Logger.log("updateCoverToIhs entrance : " + ihsUpdateConnection);
            // One editor is shared by both callbacks; each commits only its own key.
            final SharedPreferences.Editor edit = AccountManager.getProfilePreferences().edit();
            ihsUpdateConnection = ApiRequests.setAttributeValue("cover", url,
                    new ResponseListener() {
                        @Override
                        public void onSuccess(Object data) {
                            if (!ApiRequest.isSuccessResponse((JSONObject) data)) {
                                reportUpdateFailure();
                                return;
                            }

                            Logger.log("updateCoverToIhs success : "
                                    + ihsUpdateConnection);
                            // Only after the attribute is saved does the stage move on, and
                            // cleanup starts on S3 and on disk.
                            edit.putLong("needReUpload",
                                    UploadStage.UPDATE_TO_IHS_SUCCEED.value);
                            edit.commit();
                            if (s3ListConnection != null) {
                                s3ListConnection.cancel();
                            }
                            // Any earlier listing is cancelled and replaced. The new handler is
                            // bound to the main looper, unlike the other connections, which use a
                            // Handler on the current thread.
                            s3ListConnection = new S3Connection(new Handler(
                                    Looper.getMainLooper()));

                            long now = AccountManager.getServerTime() / 1000;

                            // The uploaded URL is passed on, so the S3 call can tell the current
                            // object apart from the older ones it lists and deletes.
                            s3ListConnection.listAndDeleteObjects(new String(
                                    "profile"), now, url, instagramId);
                            deleteOldCovers();
                            setTransferring(false);
                            FlurryReporter.logEvent("S3RequestSend_LISTANDDELETE",
                                    new HashMap<String, String>());
                            ihsUpdateConnection = null;
                        }

                        private void reportUpdateFailure() {
                            Logger.log("updateCoverToIhs failed: "
                                    + ihsUpdateConnection);
                            // Saves the URL for reUploadCover; the stage remains
                            // UPLOAD_TO_S3_SUCCEED, so the next foreground event retries only this
                            // step.
                            edit.putString("needReUpdatePath", url);
                            edit.commit();

                            setTransferring(false);

                            ihsUpdateConnection = null;
                        }

                        @Override
                        public void onFail(int status, boolean isEof,
                                String message) {
                            reportUpdateFailure();
                        }

                    });

            ihsUpdateConnection.start();
        }
    }

    /**
     * While a transfer runs the cover is neither clickable nor focusable, so no second pick can
     * start mid-transfer.
     */
    private void setTransferring(boolean upload) {
        if (upload) {
            progressBar.setVisibility(View.VISIBLE);
            coverImage.setFocusable(false);
            coverImage.setClickable(false);
        } else {
            progressBar.setVisibility(View.GONE);
            coverImage.setFocusable(true);
            coverImage.setClickable(true);
        }

    }

    /**
     * Cancels every running request and frees the bitmap. The stored stage is left in place, so an
     * interrupted upload can be resumed later.
     */
    @Override
    protected void destroy() {
        if (ihsUpdateConnection != null) {
            Logger.log("cancel ihsUpdateConnection");
            ihsUpdateConnection.cancel();
            ihsUpdateConnection = null;
        }
        if (s3UploadConnection != null) {
            Logger.log("cancel s3UploadConnection");
            s3UploadConnection.cancel();
            s3UploadConnection = null;
        }
        if (s3DownloadConnection != null) {
            s3DownloadConnection.cancel();
            s3DownloadConnection = null;
        }
        if (s3ListConnection != null) {
            s3ListConnection.cancel();
            s3ListConnection = null;
        }
        coverImage.clearBitmap();

        super.destroy();
    }
}
