/*
 * Shows a profile header for a user's audio signature: its rounded length and, depending on
 * profileRole, either a tap that opens a recording panel (ME_ROOT) or a tap that plays or stops
 * the clip. Playback is gated by playTask, which receives "playButtonClicked" from the tap and
 * "fileDownloaded" once the file exists locally, is fetched through s3Connection, or arrives over
 * the event bus for ME_OTHER. When run, it starts VoiceMessageManager and drives the progress view
 * and the elapsed-seconds text. Bus events for going to the background, screen off and a ringing
 * call all call stopAll. destroy cancels any download and unregisters the phone listener.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ZALLANEX.DataEngine.S3Connection;
import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.account.UserSyncManager;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.chat.ChatTransferListener;
import com.galmelin.instamessage.free.chat.audio.VoiceMessageManager;
import com.galmelin.instamessage.free.base.ClosableDialog;
import com.galmelin.instamessage.free.profile.AnimationStep;
import com.galmelin.instamessage.free.profile.ProfileAudioRecordPanel;
import com.galmelin.instamessage.free.profile.ProfileType;
import com.galmelin.instamessage.free.profile.upload.AudioSignElement;
import com.galmelin.instamessage.free.profile.upload.ElementType;
import com.galmelin.instamessage.free.profile.upload.ElementUploadResult;
import com.galmelin.instamessage.free.profile.upload.ProfileElementManager;
import com.galmelin.instamessage.free.view.RoundRectangleProgressView;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.events.ThresholdTask;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.navigation.PanelState;
import com.eltevia.util.CacheManager;
import com.eltevia.util.CommonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class AudioSignaturePanel extends Panel {

    final UserProfile user;
    final ProfileType profileRole;
    ImageView signatureImage;
    ImageView playButton;
    TextView lengthText;
    TextView playingLengthText;
    View playLayout;
    RoundRectangleProgressView progressView;
    ProgressBar progressBar;
    /**
     * Non-null only while an S3 download is in flight. It is cleared on finish, fail and destroy,
     * so a null value lets the next loadAudioSign start a fresh download.
     */
    S3Connection s3Connection;
    ProfileAudioRecordPanel recordPanel;

    ClosableDialog tipsPanel;
    /**
     * Created lazily on the first non-outgoing-call phone event and reused afterwards; destroy
     * unregisters it with LISTEN_NONE.
     */
    PhoneStateListener phoneStateListener;


    public AudioSignaturePanel(Context context, final UserProfile user, final ProfileType profileRole, final int bottomOffset) {
        super(context, R.layout.profile_header_audio_sign);
        this.user = user;
        this.profileRole = profileRole;

        signatureImage = (ImageView) getRootView().findViewById(R.id.iv_audio_signature);
        playButton = (ImageView) getRootView().findViewById(R.id.iv_audio_play);
        lengthText = (TextView) getRootView().findViewById(R.id.tv_audio_length);
        playingLengthText = (TextView) getRootView().findViewById(R.id.tv_audio_playing_length);
        playLayout = getRootView().findViewById(R.id.layout_play);
        progressBar = (ProgressBar) getRootView().findViewById(R.id.progressbar);
        progressView = (RoundRectangleProgressView) getRootView().findViewById(R.id.progressView);

        // Back colour 0 is fully transparent, so only the foreground arc is drawn.
        progressView.setBackColor(0);
        progressView.setForeColor(0xffcfdeff);

        getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the user's own root profile a tap opens the recorder instead of playing
                // anything.
                if (profileRole == ProfileType.ME_ROOT) {
                    sendEvent("PROFILE_EVENT_SMOOTH_SCROLL",0);
                    // Height left for the recorder, e.g. 1920 screen px - 72 status bar - 150
                    // bottomOffset = 1698 px.
                    int contentHeight = PanelActivity.getDisplayMetrics().heightPixels - CommonUtils.getStatusBarHeight() - bottomOffset;
                    recordPanel = new ProfileAudioRecordPanel(getContext(), AccountManager.getProfile(), contentHeight);
                    ((MainActivity)getHost()).getMainTabs().presentNoAnim(recordPanel);
                    com.galmelin.instamessage.free.account.FlurryReporter.endEvent("PA_AudioSignature_Record_Clicked");
                }
                else{
                    // A tap while playing acts as stop; otherwise it makes sure the file is
                    // present and then records the click.
                    if (isPlaying){
                        FlurryReporter.endEvent("PA_AudioSignature_Others_Stop_Clicked");
                        stopAll();
                    }
                    else{
                        // The logged-in user's own audio is fetched through UserSyncManager; the
                        // result comes back as LOGIN_USER_S3_FILE_DOWNLOADED, handled in onCreate.
                        if (profileRole == ProfileType.ME_OTHER){
                            String path = getLocalAudioPath();
                            Logger.debug(path);
                            File file = new File(path);
                            if (file.exists()){
                                Logger.debug("my s3Audio exist");
                                playTask.add("fileDownloaded");
                            }
                            else{
                                UserSyncManager.getInstance().downloadProfileAudio(ElementType.AUDIO_SIGN, user.audioSignatureUrl);
                                progressBar.setVisibility(View.VISIBLE);
                                playButton.setVisibility(View.INVISIBLE);
                            }

                        }
                        else{
                            // loadAudioSign either records "fileDownloaded" at once or starts a
                            // download, so the spinner is shown only when a connection is pending.
                            loadAudioSign();
                            if (s3Connection != null){
                                progressBar.setVisibility(View.VISIBLE);
                                playButton.setVisibility(View.INVISIBLE);
                            }
                        }
                        // Recorded in every non-stop branch, whether or not the file is ready yet,
                        // so playback can follow a download that finishes later.
                        playTask.add("playButtonClicked");
                    }
                }
            }
        });

        // Math.round on the float length, e.g. 4.6 gives 5, shown as 5".
        int length = Math.round(user.audioLength);
        lengthText.setText("" + length + "\"");
    }

    /**
     * Set when playTask.run starts playback and cleared by runPendingActions; the click handler
     * reads it to choose between play and stop.
     */
    boolean isPlaying = false;

    /**
     * Fed "panelDidShow" from onShown and "animationDidFinish" when the last animation step ends;
     * both are added only for ME_ROOT, and onHidden removes "panelDidShow".
     */
    final ThresholdTask tipsTask = new ThresholdTask(2) {
        @Override
        public void run() {
            // Clears all recorded keys so a later show or animation has to record them again.
            tipsTask.clear();
            // The device preference is written before the dialog is built, so the tip appears at
            // most once per device even if the dialog is never closed.
            if (user.isPremium() && !AccountManager.getDevicePreferences().getBoolean("ProfileAudioSignTipsShown", false)){
                AccountManager.getDevicePreferences().edit().putBoolean("ProfileAudioSignTipsShown", true).commit();
                tipsPanel = new ClosableDialog(getContext(), R.layout.profile_audiosignature_tips) {
                    @Override
                    protected void onCreate() {
                        super.onCreate();
                        TextView tipText = (TextView) getRootView().findViewById(R.id.tv_audio_sign_tip);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipText.getLayoutParams();
                        // Places the tip text 3 dp below this panel's bottom edge, measured when
                        // the dialog is created.
                        params.topMargin = AudioSignaturePanel.this.getRootView().getBottom() + PanelActivity.dpToPx(3.0F);
                        tipText.setLayoutParams(params);

                    }
                };

                tipsPanel.bindCloseListener();
                ((MainActivity)getHost()).getMainTabs().presentNoAnim(tipsPanel);
            }
        }
    };

    /**
     * Needs both "fileDownloaded" and "playButtonClicked" recorded; the isPlaying guard keeps a
     * repeated run from starting a second playback.
     */
    final ThresholdTask playTask = new ThresholdTask(2) {
        @Override
        public void run() {
            if (!isPlaying){
                Logger.debug("start play");
                isPlaying = true;

                playButton.setBackgroundResource(R.drawable.selector_profile_audio_stop);
                progressView.setProgressPercent(0);
                lengthText.setVisibility(View.GONE);
                playingLengthText.setVisibility(View.VISIBLE);
                playingLengthText.setText("0\"");

                String path = getLocalAudioPath();
                com.galmelin.instamessage.free.account.FlurryReporter.endEvent("PA_AudioSignature_Others_Play_Clicked");
                VoiceMessageManager.getInstance().startPlaying(path, 0, new ChatTransferListener() {

                    @Override
                    public void onTextReceived(String text) {

                    }

                    @Override
                    public void onProgressChanged(float percentage) {

                    }

                    @Override
                    public void onDurationSet(long audioDuration) {
                        runPendingActions();
                    }

                    @Override
                    public void onPositionProgress(long messageId, float progress) {
                        // Percent of the stored signature length, e.g. 3 s played of 12 s gives
                        // 3*100/12 = 25.
                        progressView.setProgressPercent((progress*100)/user.audioLength);
                        // The elapsed seconds are truncated, so 3.7 is shown as 3".
                        playingLengthText.setText("" + ((int) progress) + "\"");
                    }

                    @Override
                    public void onStarted(long messageId) {
                        runPendingActions();
                    }

                    @Override
                    public void onFinished(long messageId) {
                    }
                });
            }
        }
    };
    /**
     * Resets the panel to its idle look. It removes only "playButtonClicked", so a recorded
     * "fileDownloaded" stays and the next tap needs only a new click to play.
     */
    final void runPendingActions(){
        Logger.debug("stop play");
        isPlaying = false;
        progressView.setProgressPercent(0);
        playButton.setBackgroundResource(R.drawable.selector_profile_audio_play);
        playingLengthText.setVisibility(View.GONE);
        lengthText.setVisibility(View.VISIBLE);
        playTask.remove("playButtonClicked");
    }

    /**
     * UI reset happens before the player is stopped; every stop path (tap, hide, background,
     * screen off, ringing, destroy) goes through here.
     */
    final void stopAll(){
        runPendingActions();
        VoiceMessageManager.getInstance().stopPlaying();
    }

    /**
     * Does nothing while a download is pending. Otherwise it either marks an existing local file
     * as ready or downloads it to getLocalAudioPath.
     */
    final void loadAudioSign(){

        if (s3Connection == null){
            String path = getLocalAudioPath();
            File file = new File(path);
            if (file.exists()){
                Logger.debug("s3Audio exist: " + path);
                playTask.add("fileDownloaded");
            }
            else{
                s3Connection = new S3Connection(new Handler());
                s3Connection.setOnConnFinishListener(new S3Connection.OnConnFinishListener(){
                    String path;

                    // init stores the target path in the anonymous listener and returns it, so the
                    // callback can log which file it was for.
                    S3Connection.OnConnFinishListener init(String path){
                        this.path = path;
                        return this;
                    }

                    @Override
                    public void onConnFinish(String result) {
                        // Clearing first allows a new download once this one has ended.
                        s3Connection = null;

                        Logger.debug("s3Audio downloaded: " + path + " result:" + result );
                        // Restores the play button hidden by the click handler, then marks the
                        // file ready so a recorded click can start playback.
                        progressBar.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                        playTask.add("fileDownloaded");
                    }
                }.init(path));

                s3Connection.setOnConnFailListener(new S3Connection.OnConnFailListener() {

                    String path;

                    S3Connection.OnConnFailListener init(String path){
                        this.path = path;
                        return this;
                    }

                    @Override
                    public void onConnFail(String result) {
                        // On failure "fileDownloaded" is not added, so playback does not start;
                        // because s3Connection is nulled, the next tap retries the download.
                        Logger.debug("s3Audio failed: " + path + " result:" + result );
                        s3Connection = null;
                        progressBar.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                    }
                }.init(path));


                long time = AccountManager.getServerTime()/1000;
                // The request carries the server time scaled down by 1000, the local target path,
                // the remote URL and the owner's uid.
                s3Connection.getObject("profile_audio", time, path, user.audioSignatureUrl, user.attributes.uid);
            }
        }
    }

    /**
     * Other users' audio is cached by its URL. The logged-in user's audio uses the upload
     * element's local path when one exists, else a path resolved from the current profile's URL
     * and uid.
     */
    final String getLocalAudioPath(){
        String path;
        if (!user.attributes.uid.equals(AccountManager.getInstagramId())){
            path = CacheManager.getCachedFilePath(user.audioSignatureUrl);
        }
        else{
            AudioSignElement element = (AudioSignElement) ProfileElementManager.getInstance().getElement(ElementType.AUDIO_SIGN);
            if (element != null){
                path = element.localPath;
            }
            else{
                UserProfile user = AccountManager.getProfile();
                path = AudioSignElement.resolveLocalPath(user.audioSignatureUrl, user.attributes.uid);
            }
        }
        return path;
    }

    @Override
    protected void onCreate() {

        // The query result decides whether the player is shown at all; the event payload, not the
        // field user, is checked here.
        observe("PROFILE_EVENT_USERQUERY_FINISHED", new Observer(){
            @Override
            public void update(Observable observable, Object o) {
                UserProfile user = (UserProfile)o;
                // The player needs both a positive length and profileBadge equal to 1.
                boolean shouldShow = user.audioLength > 0 && user.profileBadge == 1;
                if (shouldShow){
                    signatureImage.setVisibility(View.GONE);
                    playLayout.setVisibility(View.VISIBLE);
                    lengthText.setText("" + Math.round(user.audioLength) + "\"");
                    // Other users' audio is downloaded in advance so a later tap can play without
                    // waiting.
                    if (profileRole == ProfileType.OTHER){
                        loadAudioSign();
                    }


                }
                else{
                    playLayout.setVisibility(View.GONE);
                    // Without a signature only the owner's root profile shows the placeholder
                    // image; other roles show nothing.
                    if (profileRole == ProfileType.ME_ROOT){
                        signatureImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


        // These two bus registrations exist only when the logged-in user views their own profile
        // as ME_OTHER.
        if (profileRole == ProfileType.ME_OTHER){

            MainApplication.eventBus.register(this, "LOGIN_USER_S3_FILE_DOWNLOADED", new Observer() {
                @Override
                public void update(Observable observable, Object o) {
                    ElementUploadResult result = (ElementUploadResult) o;
                    // Ignores downloads for other elements or users: it must be the AUDIO_SIGN
                    // element whose elementPath equals the logged-in id.
                    if (TextUtils.equals(result.elementPath, AccountManager.getInstagramId()) && result.elementType == ElementType.AUDIO_SIGN){
                        if (result.success){
                            Logger.debug("my s3Audio downloaded");
                            progressBar.setVisibility(View.GONE);
                            playButton.setVisibility(View.VISIBLE);
                            playTask.add("fileDownloaded");

                        }
                        else{
                            Logger.debug("my s3Audio failed");
                            progressBar.setVisibility(View.GONE);
                            playButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            MainApplication.eventBus.register(this, "LOGIN_USER_PROFILE_FINISHED", new Observer() {

                @Override
                public void update(Observable observable, Object o) {

                    // Reads the field user captured at construction, not the event payload.
                    int length = Math.round(user.audioLength);
                    lengthText.setText("" + length + "\"");

                    if (user.audioLength > 0 && user.profileBadge == 1){
                        setVisible();
                    }
                    else{
                        setGone();
                    }
                }
            });
        }
        // The tip is queued only after the last animation step and only for a premium own profile.
        this.observe("PROFILE_EVENT_ANIMATION_DID_FINISH", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                AnimationStep step = (AnimationStep)o;
                if (step == AnimationStep.LAST){
                    if (profileRole == ProfileType.ME_ROOT){
                        UserProfile user = AccountManager.getProfile();
                        if (user.isPremium()){
                            tipsTask.add("animationDidFinish");
                        }
                    }
                }
            }
        });

        MainApplication.eventBus.register(this, "HSIM_APP_ENTER_BACKGROUND", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                stopAll();
            }
        });

        MainApplication.eventBus.register(this, "SYSTEM_PHONE_STATE_CHANGED", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                final Context context = (Context) ((HashMap)data).get("context");
                Intent intent = (Intent) ((HashMap) data).get("intent");
                // Outgoing-call intents are skipped; for any other phone event listen is called
                // again with the same single listener.
                if (!intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {

                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                    if (phoneStateListener == null) phoneStateListener = new PhoneStateListener() {
                        @Override
                        public void onCallStateChanged(int state, String incomingNumber) {
                            super.onCallStateChanged(state, incomingNumber);
                            // Only the ringing state stops playback; other call states leave it
                            // running.
                            if (state == TelephonyManager.CALL_STATE_RINGING) {
                                stopAll();
                            }
                        }

                    };
                    tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            }
        });

        MainApplication.eventBus.register(this, "SYSTEM_SCREEN_STATE_CHANGED", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                Intent intent = (Intent) ((HashMap) data).get("intent");
                String action = intent.getAction();
                // Any other screen action is ignored.
                if (Intent.ACTION_SCREEN_OFF.equals(action)){
                    stopAll();
                }
            }
        });
    }

    @Override
    protected void onShown(){
        super.onShown();
        // Records the second tipsTask condition; the tip itself still waits for the last animation
        // step.
        if (profileRole == ProfileType.ME_ROOT){
            tipsTask.add("panelDidShow");
        }

    }

    @Override
    protected void onHidden(){
        super.onHidden();
        // The owner's panel only withdraws its pending tip condition; other roles stop playback
        // when hidden.
        if (profileRole == ProfileType.ME_ROOT){
            tipsTask.remove("panelDidShow");
        }
        else{
            stopAll();
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the tip only if it has not already been destroyed, and destroys any recorder
        // this panel opened.
        if (tipsPanel != null && tipsPanel.getState() != PanelState.DESTROY){
            tipsPanel.dismissPanel(false);
        }
        if (recordPanel != null){
            recordPanel.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void destroy(){
        // Cancels the pending download so its callbacks do not touch the panel, then unregisters
        // the call listener and stops playback before the base teardown.
        if (s3Connection != null){
            s3Connection.cancel();
            s3Connection = null;
        }
        if (phoneStateListener != null){
            ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }
        stopAll();
        super.destroy();
    }


}
