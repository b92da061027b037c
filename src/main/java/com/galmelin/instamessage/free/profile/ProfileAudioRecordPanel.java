/*
 * Bottom panel that slides up from below and lets the user record, play back, save, re-record or
 * delete a short audio signature for the profile. A VoiceRecordState field drives the UI: click
 * handlers and callbacks change it and then call setHolder, which resets every view and shows only
 * those for that state, often after fade animations. Recording and playback go through the shared
 * VoiceMessageManager with a ChatTransferListener from createPlaybackListener, whose callbacks
 * update the time text, the circular progress and audioPath. Saving and deleting hand an
 * AudioSignElement to ProfileElementManager. On open, the stored signature is read back and, if
 * its file is missing locally, downloaded, with the result arriving on the event bus. The panel
 * owns its bus observers and a telephony call-state listener, and releaseResources removes them
 * when the screen is destroyed.
 */
package com.galmelin.instamessage.free.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.account.UserSyncManager;
import com.galmelin.instamessage.free.chat.ChatTransferListener;
import com.galmelin.instamessage.free.chat.audio.AudioState;
import com.galmelin.instamessage.free.chat.audio.VoiceMessageManager;
import com.galmelin.instamessage.free.base.BaseScreen;
import com.galmelin.instamessage.free.profile.upload.AudioSignElement;
import com.galmelin.instamessage.free.profile.upload.ElementType;
import com.galmelin.instamessage.free.profile.upload.ProfileElementManager;
import com.galmelin.instamessage.free.profile.upload.UploadStatus;
import com.galmelin.instamessage.free.view.ControlState;
import com.galmelin.instamessage.free.view.PlayWithCircularProgressBar;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.DismissState;
import com.eltevia.util.CacheManager;
import com.eltevia.util.CommonUtils;
import com.eltevia.util.RepeatTimer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ProfileAudioRecordPanel extends BaseScreen {
	public UserProfile userInfo;
	
	/**
	 * Height applied to the root layout's LayoutParams and used as the slide distance for showing,
	 * hiding and the save animation; the constructor replaces the 240 default.
	 */
	private int panelHeight = 240;
	
	private RelativeLayout rootLayout;
	RelativeLayout recordingTimeLayout;
	private LinearLayout closeButton;
	RelativeLayout recordLayout;
	private LinearLayout deleteButtonLayout1;
	private RelativeLayout deleteButtonLayout2;
    private RelativeLayout deleteIcon;
	ImageView grayMicrophone;
	private ImageView redMicrophone;
	private RepeatTimer wave1Timer;
	private RepeatTimer wave2Timer;
	private RepeatTimer wave3Timer;
	private RelativeLayout startingWaveLayout;
	ImageView startingWave1;
	ImageView startingWave2;
	ImageView startingWave3;
	PlayWithCircularProgressBar playProgressView;
	Button recordButton;
	Button reRecordButton;
	private LinearLayout saveLayout;
	TextView saveButton;
	ProgressBar savingProgress;
	
	TextView recordingTime;
	TextView recordingTime2;
	TextView tooShortTip;
	
	AlertDialog deleteDialog;
	
	
	/**
	 * Local file of the current signature. loadAudioSign sets it from the stored element, the
	 * recorder's onTextReceived callback replaces it, and deleteAudio empties it; an empty value
	 * means there is no signature.
	 */
	String audioPath = "";
	/**
	 * Length in seconds of the current audio, checked against the 3-second minimum in
	 * stopRecording and used as the denominator of the playback sweep.
	 */
	float audioDuration = 0;
	/**
	 * Timestamp sent with the element: Long.MIN_VALUE until generateAudioFileName or deleteAudio
	 * sets it from the server time divided by 1000.
	 */
	private long audioTimestamp = Long.MIN_VALUE;
	
	/**
	 * Decides which views setHolder shows and how the record, save and play controls react to
	 * taps.
	 */
	VoiceRecordState audioState = VoiceRecordState.NO_AUDIO;
	
	/**
	 * Set once by hidePanel so later dismiss calls do not start a second slide-out.
	 */
	boolean closing = false;
	
	/**
	 * Created on the first non-outgoing phone-state event and removed in releaseResources; a
	 * non-null value also marks the listener as already installed.
	 */
	private PhoneStateListener callStateListener;
	private TelephonyManager telephonyManager;
	
	public ProfileAudioRecordPanel(Context _context, UserProfile _userInfo, int height){
		super(_context, R.layout.profile_audio_record);
		userInfo = _userInfo;
		panelHeight = height;

	}
	
	/**
	 * Binds views and click handlers, sets the initial state from the stored signature, subscribes
	 * to the event bus, then reveals the panel with a slide-in.
	 */
	@Override
	protected void onCreate() {
		super.onCreate();
		View contentView = this.getRootView();
		
		rootLayout = (RelativeLayout) contentView.findViewById(R.id.record_layout_root);
		// Fixes the root's height to panelHeight, so the slide distances used below match the
		// panel's size.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)rootLayout.getLayoutParams();
		lp.height = panelHeight;
		rootLayout.setLayoutParams(lp);
		
		recordingTimeLayout = (RelativeLayout) contentView.findViewById(R.id.rl_recording_time);
		recordingTime = (TextView) contentView.findViewById(R.id.tv_recording_time);
		recordingTime2 = (TextView) contentView.findViewById(R.id.tv_recording_time2);
		tooShortTip = (TextView) contentView.findViewById(R.id.tv_recording_too_short_tip);
		closeButton = (LinearLayout) contentView.findViewById(R.id.iv_record_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps that CommonUtils.isRapidCall flags are ignored; the delete icon uses the
				// same guard.
				if (!CommonUtils.isRapidCall()) {
					dismiss();
				}
			}
		});
		deleteButtonLayout1 = (LinearLayout) contentView.findViewById(R.id.delete_btn_layout1);
		deleteButtonLayout2 = (RelativeLayout) contentView.findViewById(R.id.delete_btn_layout2);
		deleteIcon = (RelativeLayout) contentView.findViewById(R.id.tv_delete_icon);
		deleteIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps during DOWNLOADING are ignored; in every other state where the icon is
				// visible, the confirmation dialog opens.
				if (!CommonUtils.isRapidCall() && audioState != VoiceRecordState.DOWNLOADING) {
					showDeleteDialog();
				}
				
			}
		});
		grayMicrophone = (ImageView) contentView.findViewById(R.id.iv_gray_microphone);
		redMicrophone = (ImageView) contentView.findViewById(R.id.iv_red_microphone);
		
		startingWaveLayout = (RelativeLayout) contentView.findViewById(R.id.rl_starting_record_wave);
		startingWave1 = (ImageView) contentView.findViewById(R.id.iv_starting_record_wave1);
		startingWave2 = (ImageView) contentView.findViewById(R.id.iv_starting_record_wave2);
		startingWave3 = (ImageView) contentView.findViewById(R.id.iv_starting_record_wave3);
		
		playProgressView = (PlayWithCircularProgressBar) contentView.findViewById(R.id.play_progress_view);	
		playProgressView.setBarBackColor(Color.parseColor("#d8d7d7"));
		playProgressView.setBarForeColor(Color.RED);
		playProgressView.setViewBackColor(Color.parseColor("#ebebeb"));
		playProgressView.setBarWidth(6);
		playProgressView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button's ControlState picks the action: SHOW_PLAY starts playback and
				// SHOW_STOP stops it. SHOW_REFRESH, which setHolder sets for DOWNLOAD_FAILD,
				// retries the download, and only in the SAVED or DOWNLOAD_FAILD branch. Taps in
				// RECORDING, NO_AUDIO or DOWNLOADING do nothing.
				if (audioState == VoiceRecordState.RECORDED) {
					if (playProgressView.getState() == ControlState.SHOW_PLAY)
						playAudio();
					else if (playProgressView.getState() == ControlState.SHOW_STOP)
						stopPlayback();
					
				}
				else if (audioState == VoiceRecordState.SAVED || audioState == VoiceRecordState.DOWNLOAD_FAILD){
					if (playProgressView.getState() == ControlState.SHOW_PLAY)
						playAudio();
					else if (playProgressView.getState() == ControlState.SHOW_STOP)
						stopPlayback();
					else if (playProgressView.getState() == ControlState.SHOW_REFRESH)
						downloadAudio();
						
				}
				
			}
		});
		
		recordLayout = (RelativeLayout) contentView.findViewById(R.id.rl_record_layout);
		recordButton = (Button) contentView.findViewById(R.id.tv_record_btn);
		recordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The record button toggles. From NO_AUDIO it starts a new recording into a fresh
				// cache file, and from RECORDING it stops. In the other states setHolder hides the
				// button.
				if (audioState == VoiceRecordState.NO_AUDIO){
					// startRecording itself stops whatever session the manager was still running.
					VoiceMessageManager.getInstance().startRecording(generateAudioFileName(), createPlaybackListener());
					audioState = VoiceRecordState.RECORDING;
					setHolder(audioState);
					// showPlayingState fades in the timer and calls setHolder again when the fade
					// ends. startWaveAnimation stops its running timers before rescheduling, so
					// this second call does not double the waves.
					showPlayingState();
					FlurryReporter.endEvent("PA_AudioPanel_Record_Button_Record_Clicked");
				}
				else if (audioState == VoiceRecordState.RECORDING){
					stopRecording();
				}
			}
		});
		reRecordButton = (Button) contentView.findViewById(R.id.tv_re_record_btn);
		reRecordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Re-record only resets the panel to NO_AUDIO. Nothing is submitted, so the stored
				// signature stays until a new one is saved or deleted.
				stopPlayback();
				playProgressView.setVisibility(View.INVISIBLE);
				stopWaveAnimation();
				audioState = VoiceRecordState.NO_AUDIO;
				setHolder(audioState);
				FlurryReporter.endEvent("PA_AudioPanel_Re_Record_Clicked");
			}
		});
		saveLayout = (LinearLayout) contentView.findViewById(R.id.rl_audio_save_layout);
		saveButton = (TextView) contentView.findViewById(R.id.tv_save_btn);
		savingProgress = (ProgressBar) contentView.findViewById(R.id.pb_saving);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Save works only on a fresh recording. The state becomes SAVED at once, so
				// repeated taps do nothing. Two animations then run: a 200 ms fade of the play
				// control, after which setHolder(SAVED) rebuilds the views, and a 300 ms slide of
				// the save row down by panelHeight, after which the element is submitted and the
				// panel dismissed.
				if (audioState == VoiceRecordState.RECORDED){
					audioState = VoiceRecordState.SAVED;
					//animation
					//hide playProgressView first
					Animation alphaAni = createFadeAnimation(1.0f,0.0f,200);
					alphaAni.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							setHolder(audioState);
						}
					});
					
					playProgressView.startAnimation(alphaAni);
					
					Animation slideAni = new TranslateAnimation(0,0, 0, panelHeight);
					slideAni.setDuration(300);
					slideAni.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							saveAudio();
							dismiss();
						}
					});
					// The spinner shows during the slide; setHolder at the end of the 200 ms fade
					// sets it GONE again.
					savingProgress.setVisibility(View.VISIBLE);
					AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
					slideAni.setInterpolator(interpolator);
					saveLayout.startAnimation(slideAni);
				}
			} 
		});
		

		
		// initAudioState must follow all the findViewById calls because setHolder touches every
		// view. registerListeners then lets a finished profile load re-read the state.
		initAudioState();
		registerListeners();

		this.setDismissState(DismissState.DISMISS);
		// The root starts hidden, and showPanel runs 50 ms later to slide it from panelHeight up
		// to 0.
		rootLayout.setVisibility(View.GONE);
		this.postDelayed(new Runnable() {
			@Override
			public void run() {
				showPanel();
			}
		}, 50);
		
	}
	
	
	/**
	 * Opens at most one confirmation dialog: deleteDialog stays set until its dismiss listener
	 * clears it, so taps while it is open do nothing. The second action runs deleteAudio; the
	 * first does nothing.
	 */
	final void showDeleteDialog(){
        if (deleteDialog == null) {
            deleteDialog = getHost().createAlertDialog(0, getContext().getString(R.string.profile_recording_delete_content), R.string.profile_recording_cancel_btn, R.string.profile_recording_delete_btn,
                    new Runnable() {
                        @Override
                        public void run() {
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                        	deleteAudio();
                        }
                    }, null);
            deleteDialog.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                        	deleteDialog = null;
                        }
                    });
            getHost().trackPersistentDialog(deleteDialog);
        }
	}
	
	/**
	 * Asks UserSyncManager to fetch the profile's signature file and waits for the bus event
	 * LOGIN_USER_S3_FILE_DOWNLOADED. The state is set to DOWNLOADING after the request, so the
	 * progress spinner shows. Each call registers an observer owned by this panel, and
	 * releaseResources removes them through unregisterOwner.
	 */
	final void downloadAudio(){
		UserProfile userProfile = AccountManager.getProfile();
		UserSyncManager.getInstance().downloadProfileAudio(ElementType.AUDIO_SIGN, userProfile.audioSignatureUrl);
		MainApplication.eventBus.register(this, "LOGIN_USER_S3_FILE_DOWNLOADED",
				new Observer() {
					@Override
					public void update(Observable observable, final Object data) {
						// The stored signature is reloaded first. If the file now exists, the state
						// becomes SAVED and setHolder schedules playback. If not, the state stays
						// DOWNLOADING, so only then does the branch below mark the download failed.
						if (readStoredAudioState()) {
							setHolder(audioState);
						}
						if (audioState == VoiceRecordState.DOWNLOADING){
							// An event for another ElementType leaves DOWNLOADING as it is; an
							// event whose data is null or not an ElementType marks the download
							// failed.
							if (data != null && (data instanceof ElementType)) {
								final ElementType m = (ElementType) data;
								if (m == ElementType.AUDIO_SIGN) {
									audioState = VoiceRecordState.DOWNLOAD_FAILD;
									setHolder(audioState);
								}
							}
							else{
								audioState = VoiceRecordState.DOWNLOAD_FAILD;
								setHolder(audioState);
							}
						}
					}
				});
		audioState = VoiceRecordState.DOWNLOADING;
		setHolder(audioState);

	}
	
	/**
	 * Submits the recording for upload with its file, the timestamp from generateAudioFileName and
	 * its length. The logged Time is the rounded length, e.g. 7.4 s is logged as 7".
	 */
	final void saveAudio(){
		AudioSignElement element = new AudioSignElement(audioPath, UploadStatus.NEED_UPLOAD_TO_S3, audioTimestamp, audioDuration);
		ProfileElementManager.getInstance().submitElement(element);
		Map<String, String> map = new HashMap<String, String>();
		map.put("Time", formatDuration(audioDuration));
		FlurryReporter.logEvent("PA_AudioPanel_Save_Button_Clicked", map);
	}
	
	/**
	 * Before playing, checks that a path is set and the file still exists. If not, it re-reads the
	 * stored state instead, which may start a download. Playback always starts at position 0 with
	 * a new listener, and the control switches to SHOW_STOP so the next tap stops it.
	 */
	final void playAudio(){
		if (TextUtils.isEmpty(audioPath)) {
			initAudioState();
			return;
		}
		File file = new File(audioPath);
		if (!file.exists()) {
			initAudioState();
			return;
		}
		
		VoiceMessageManager.getInstance().startPlaying(audioPath, 0, createPlaybackListener());
		playProgressView.setSweepAngle(0);
		playProgressView.setState(ControlState.SHOW_STOP);
		FlurryReporter.endEvent("PA_AudioPanel_Play_Clicked");
	}
	
	/**
	 * Stops the manager only when it reports PLAYING, so a running recording is not stopped from
	 * here, then resets the control.
	 */
	final void stopPlayback(){
		if (VoiceMessageManager.getInstance().getState() == AudioState.PLAYING){
			VoiceMessageManager.getInstance().stopPlaying();
			FlurryReporter.endEvent("PA_AudioPanel_Stop_Clicked");
		}
		
		resetPlayState();
	}

	/**
	 * Acts only while the control shows SHOW_STOP: it goes back to SHOW_PLAY, clears the sweep and
	 * puts the full duration in the time text. The stop and end-of-playback callbacks also come
	 * here, and later calls find SHOW_PLAY and do nothing.
	 */
	final void resetPlayState(){
		if (playProgressView.getState() == ControlState.SHOW_STOP){
			playProgressView.setState(ControlState.SHOW_PLAY);
			playProgressView.setSweepAngle(0);
			recordingTime.setText(formatDuration(audioDuration));
		}
	}
	
	/**
	 * Nothing happens unless this panel is in RECORDING. Then it stops the manager if that is
	 * still recording, discards the take and returns to NO_AUDIO. Used on release and when a call
	 * rings.
	 */
	final void cancelRecording(){
		if (audioState == VoiceRecordState.RECORDING) {
			if (VoiceMessageManager.getInstance().getState() == AudioState.RECORDING ) {
				VoiceMessageManager.getInstance().stopRecording();
			}
			VoiceMessageManager.getInstance().discard();
			audioState = VoiceRecordState.NO_AUDIO;
			setHolder(audioState);
		}
	}
	
	final void stopRecording(){
		if (audioState == VoiceRecordState.RECORDING){
			
			if (VoiceMessageManager.getInstance().getState() == AudioState.RECORDING ) {
				VoiceMessageManager.getInstance().stopRecording();
			}
			
			// Recordings shorter than 3 seconds are thrown away. For example, 2.6 s goes back to
			// NO_AUDIO and shows the too-short tip, while 3.0 s or more becomes RECORDED.
			audioDuration = VoiceMessageManager.getInstance().getRecordedSeconds();
			if (audioDuration < 3.0f){
				audioState = VoiceRecordState.NO_AUDIO;
				VoiceMessageManager.getInstance().discard();
				setHolder(audioState);
				showTooShortTip();
			}
			else{
				audioState = VoiceRecordState.RECORDED;
				showRecorded();
			}
			
			FlurryReporter.endEvent("PA_AudioPanel_Record_Button_Stop_Clicked");
		}
	}
	
	/**
	 * Builds the callbacks passed to VoiceMessageManager for both recording and playback. One
	 * listener type serves both, so onProgressChanged branches on audioState.
	 */
	final ChatTransferListener createPlaybackListener(){
		return new ChatTransferListener() {

			// Called when playback is stopped through stopPlaying, also from outside this panel.
			@Override
			public void onDurationSet(long messageId) {
				resetPlayState();
				
			}

			// Recording ticks (seconds recorded); playback positions arrive through onPositionProgress.
			@Override
			public void onProgressChanged(float progress) {
				if (audioState == VoiceRecordState.RECORDING){
					recordingTime2.setText(formatDuration(VoiceMessageManager.getInstance().getRecordedSeconds()));
					return;
				}
				
				if (audioState == VoiceRecordState.SAVED || audioState == VoiceRecordState.RECORDED){
					if (playProgressView.getState() == ControlState.SHOW_STOP) {

						// Played time is cut to whole seconds before use. With audioDuration 10
						// and 4.7 s played, seconds is 4, the arc is 360*4/10 = 144 degrees and
						// the text shows the remaining 6".
						int seconds = (int) VoiceMessageManager.getInstance().getPlayedSeconds();
						playProgressView.setSweepAngle(360.0f*(seconds)/audioDuration);
						
						recordingTime.setText(formatDuration(audioDuration-seconds));
					}
				}

				
			}

			@Override
			public void onPositionProgress(long messageId, float progress) {
				onProgressChanged(progress);
			}

			// The play thread has ended, at the end of the file or on a read error.
			@Override
			public void onStarted(long messageId) {
				resetPlayState();
			}

			// The recorded file is complete (a discarded recording reports nothing). It becomes the
			// file that play and save work on.
			@Override
			public void onTextReceived(String filePath) {
				audioPath = filePath;
			}

			// Playback is starting.
			@Override
			public void onFinished(long messageId) {
			}
		};
	}

	/**
	 * Sets audioTimestamp as a side effect, and saveAudio later sends that value with the element.
	 * The path is the cache directory string with "IF_" plus the timestamp appended, e.g.
	 * IF_12345.
	 */
	final String generateAudioFileName() {
		audioTimestamp = AccountManager.getServerTime()/1000;
		String name = "IF_" + audioTimestamp;
		String path = CacheManager.getCacheDir() +  name ;
		return path;
	}



	/**
	 * Leaves the recording look: the waves stop, then transitionToRecorded, transitionToRecording
	 * and showPlayingState fade the controls in turn, and the chain ends in setHolder for the
	 * current state.
	 */
	private void showRecorded(){
        stopWaveAnimation();
        transitionToRecorded();
	}



	/**
	 * Shows the gray microphone in place of the red one and fades out the time and record rows
	 * over 200 ms. It then hides both rows, waits another 200 ms and starts transitionToRecording.
	 */
	private void transitionToRecorded() {
        grayMicrophone.setVisibility(View.VISIBLE);
        redMicrophone.setVisibility(View.INVISIBLE);

        Animation aniOut = createFadeAnimation(1.0f, 0.0f, 200);
        aniOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                recordingTimeLayout.setVisibility(View.INVISIBLE);
                recordLayout.setVisibility(View.INVISIBLE);
                
                //wait for 200ms
                ProfileAudioRecordPanel.this.postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					transitionToRecording();
    				}
    			}, 200);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        recordingTimeLayout.startAnimation(aniOut);
        recordLayout.startAnimation(createFadeAnimation(1.0f, 0.0f, 200));
    }

	/**
	 * Shows re-record and save, hides the record button, and fades the record row back in while
	 * the gray microphone fades out. When the 200 ms fade ends, showPlayingState fades in the play
	 * control.
	 */
	final void transitionToRecording() {
        Animation aniIn = createFadeAnimation(0.0f, 1.0f, 200);
        aniIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                grayMicrophone.setVisibility(View.INVISIBLE);
                recordingTime2.setVisibility(View.GONE);
                showPlayingState();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        reRecordButton.setVisibility(View.VISIBLE);
        saveLayout.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        
        recordButton.setVisibility(View.INVISIBLE);

        recordLayout.setVisibility(View.VISIBLE);
        recordLayout.startAnimation(aniIn);
        grayMicrophone.startAnimation(createFadeAnimation(1.0f, 0.0f, 200));
    }

    private AlphaAnimation createFadeAnimation(float fromAlpha, float toAlpha, long duration) {
    	AlphaAnimation aniIn = new AlphaAnimation(fromAlpha, toAlpha);
        aniIn.setDuration(duration);
		return aniIn;
	}
   
	
	/**
	 * Clamps negatives to 0 and rounds to the nearest second before adding a double-quote mark:
	 * -1.2 gives 0", 2.5 gives 3" and 7.4 gives 7".
	 */
	private String formatDuration(float durationSecond) {
		durationSecond = durationSecond < 0 ? 0 : durationSecond;
		int roundDur = Math.round(durationSecond);
		return roundDur+"\"";
	}

	/**
	 * Runs one wave cycle by chaining four alpha animations through their end listeners: fade in
	 * for 400 ms, hold for 100 ms, fade out for 400 ms, then stay transparent for 400 ms, 1300 ms
	 * in all. clearAnimation first drops any unfinished cycle on this view.
	 */
	private void animateWave(final View wave) {
		Animation aniIn = createFadeAnimation(0.0f, 1.0f, 400);
		final Animation aniIn2 = createFadeAnimation(1.0f, 1.0f, 100);
		final Animation aniOut = createFadeAnimation(1.0f, 0.0f, 400);
        final Animation aniNone = createFadeAnimation(0.0f, 0.0f, 400);
        aniIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				wave.startAnimation(aniIn2);
			}
        	
        });
        
        aniIn2.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				wave.startAnimation(aniOut);
			}
        	
        });
        
        aniOut.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				wave.startAnimation(aniNone);
			}
        	
        });

        aniNone.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
        	
        });
        
        wave.clearAnimation();
        wave.invalidate();
        wave.startAnimation(aniIn);
		
	}



	/**
	 * Moves the view vertically from startY to endY, as pixel offsets from its layout position, in
	 * 300 ms with easing, and runs animationFinished, if given, when the move ends.
	 */
	private void slideView(final View view, int startY, int endY, final Runnable animationFinished) {
		TranslateAnimation aniIn = new TranslateAnimation(0, 0, startY, endY);
		aniIn.setDuration(300);
		AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
		aniIn.setInterpolator(interpolator);
        aniIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                if (animationFinished != null) {
                    animationFinished.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        view.startAnimation(aniIn);
    }







	/**
	 * Resets every control to a common base (hidden, with the play control in SHOW_PLAY), then
	 * shows only what the given state needs, so each case lists just its visible views. Calling it
	 * during playback therefore puts the play button back to SHOW_PLAY.
	 */
	private void setHolder(VoiceRecordState state ){
		
		recordingTimeLayout.setVisibility(View.VISIBLE);
		recordingTime2.setVisibility(View.GONE);
		

		deleteButtonLayout1.setVisibility(View.GONE);
		deleteButtonLayout2.setVisibility(View.GONE);
        deleteIcon.setVisibility(View.GONE);
        
		recordLayout.setVisibility(View.VISIBLE);
		grayMicrophone.setVisibility(View.INVISIBLE);
		redMicrophone.setVisibility(View.INVISIBLE);
		
		recordButton.setVisibility(View.INVISIBLE);
		reRecordButton.setVisibility(View.INVISIBLE);
		saveLayout.setVisibility(View.GONE);
		savingProgress.setVisibility(View.GONE);
		
		startingWaveLayout.setVisibility(View.GONE);
		
		playProgressView.setState(ControlState.SHOW_PLAY);
		playProgressView.setVisibility(View.INVISIBLE);
		
		switch(state){
		case NO_AUDIO:
			recordingTime2.setVisibility(View.VISIBLE);
			grayMicrophone.setVisibility(View.VISIBLE);
			recordButton.setVisibility(View.VISIBLE);
			recordButton.setText(R.string.profile_recording_record_btn);
			recordingTime.setText(R.string.profile_recording_time);
			break;
		case RECORDING:
			recordingTime2.setVisibility(View.VISIBLE);
			redMicrophone.setVisibility(View.VISIBLE);
			recordButton.setVisibility(View.VISIBLE);
            recordButton.setText(R.string.profile_recording_stop_btn);
            startWaveAnimation();
			break;
		case RECORDED:
			playProgressView.setVisibility(View.VISIBLE);
			reRecordButton.setVisibility(View.VISIBLE);
			saveLayout.setVisibility(View.VISIBLE);
			break;
		case SAVED:
			recordingTime.setText(formatDuration(audioDuration));
			playProgressView.setVisibility(View.VISIBLE);
			reRecordButton.setVisibility(View.VISIBLE);
            deleteButtonLayout1.setVisibility(View.VISIBLE);
            deleteButtonLayout2.setVisibility(View.VISIBLE);
            deleteIcon.setVisibility(View.VISIBLE);
            // Each entry into SAVED plays the signature 350 ms later: after opening with a stored
            // file, after a finished download and after saving.
            ProfileAudioRecordPanel.this.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					playAudio();
				}
			}, 350);
			break;
		case DOWNLOADING:
			// DOWNLOADING and DOWNLOAD_FAILD differ only in the play control: a spinner while
			// waiting, and a refresh button that retries through downloadAudio when tapped.
			playProgressView.setState(ControlState.SHOW_PROGRESSBAR);
			playProgressView.setVisibility(View.VISIBLE);
			recordingTime.setText(formatDuration(audioDuration));
			reRecordButton.setVisibility(View.VISIBLE);
			deleteButtonLayout1.setVisibility(View.VISIBLE);
			deleteButtonLayout2.setVisibility(View.VISIBLE);
	        deleteIcon.setVisibility(View.VISIBLE);
			break;
		case DOWNLOAD_FAILD:
			playProgressView.setState(ControlState.SHOW_REFRESH);
			playProgressView.setVisibility(View.VISIBLE);
			recordingTime.setText(formatDuration(audioDuration));
			reRecordButton.setVisibility(View.VISIBLE);
			deleteButtonLayout1.setVisibility(View.VISIBLE);
			deleteButtonLayout2.setVisibility(View.VISIBLE);
	        deleteIcon.setVisibility(View.VISIBLE);
			break;
		}
		
	}
	
	/**
	 * Fades in the time text and the play control over 200 ms, then rebuilds the views for the
	 * current audioState. Used both when recording starts and at the end of the recorded
	 * transition.
	 */
	final void showPlayingState(){
		Animation alphaAni = createFadeAnimation(0.0f,1.0f,200);
		alphaAni.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				setHolder(audioState);
			}
		});
		recordingTimeLayout.setVisibility(View.VISIBLE);
		playProgressView.setVisibility(View.VISIBLE);
		recordingTime.startAnimation(alphaAni);
		playProgressView.startAnimation(createFadeAnimation(0.0f,1.0f,200));
	}

	/**
	 * Stops any running timers first, so repeated calls never stack waves. The 1300 passed to each
	 * timer equals one animateWave cycle, and the last arguments 0, 200 and 400 stagger the three
	 * waves.
	 */
	private void startWaveAnimation(){
		stopWaveAnimation();
		startingWaveLayout.setVisibility(View.VISIBLE);
		startingWave1.setVisibility(View.INVISIBLE);
		startingWave2.setVisibility(View.INVISIBLE);
		startingWave3.setVisibility(View.INVISIBLE);
		wave1Timer = RepeatTimer.scheduleRepeating(1300, new Runnable() {
			
			@Override
			public void run() {
				startingWave1.setVisibility(View.VISIBLE);
				animateWave(startingWave1);
			}
		}, 0);
		wave2Timer = RepeatTimer.scheduleRepeating(1300, new Runnable() {
			
			@Override
			public void run() {
				startingWave2.setVisibility(View.VISIBLE);
				animateWave(startingWave2);
			}
		}, 200);
		wave3Timer = RepeatTimer.scheduleRepeating(1300, new Runnable() {
			
			@Override
			public void run() {
				startingWave3.setVisibility(View.VISIBLE);
				animateWave(startingWave3);
			}
		}, 400);


	}

	/**
	 * The timers are null until the first startWaveAnimation, hence the checks. Clearing each
	 * wave's animation cancels any cycle in flight.
	 */
	private void stopWaveAnimation(){
		if (wave1Timer != null)
			wave1Timer.stop();
		if (wave2Timer != null)
			wave2Timer.stop();
		if (wave3Timer != null)
			wave3Timer.stop();
		
		startingWaveLayout.setVisibility(View.GONE);
		startingWave1.clearAnimation();
		startingWave2.clearAnimation();
		startingWave3.clearAnimation();

	}
	

	/**
	 * Disables the record button and hides the timer for 1 second. hideTooShortTip then fades the
	 * tip out over 300 ms and re-enables the button, so no new recording can start before the tip
	 * is gone.
	 */
	private void showTooShortTip(){
		tooShortTip.setVisibility(View.VISIBLE);
		recordButton.setEnabled(false);
		recordingTimeLayout.setVisibility(View.INVISIBLE);
		RepeatTimer.scheduleOnceAfter(new Runnable() {
			@Override
			public void run() {
				hideTooShortTip();
			}
		}, 1000);
	}



	final void hideTooShortTip(){
		Animation aniOut = createFadeAnimation(1.0f, 0.0f, 300);
		aniOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				tooShortTip.setVisibility(View.INVISIBLE);
				recordButton.setEnabled(true);
				recordingTimeLayout.setVisibility(View.VISIBLE);
			}
		});
		tooShortTip.clearAnimation();
		tooShortTip.startAnimation(aniOut);
	}



	final void showPanel() {
		rootLayout.setVisibility(View.VISIBLE);
		slideView(rootLayout, panelHeight, 0, null);
	}



	/**
	 * closing is set before the slide, so dismiss ignores further calls. At the end the root is
	 * hidden and BaseScreen's own dismiss runs, skipping this class's override, which would only
	 * start another slide.
	 */
	private void hidePanel() {
		closing = true;
		slideView(rootLayout, 0, panelHeight,
                new Runnable() {
                    @Override
                    public void run() {
                        rootLayout.setVisibility(View.GONE);
                        ProfileAudioRecordPanel.super.dismiss();
                    }
		});
	}
	
	@Override
	public void dismiss() {
		// Replaces the immediate dismiss with the slide-out; only the first call logs the close
		// event and animates. Save and delete also end here.
		if (!closing){
			FlurryReporter.endEvent("PA_AudioPanel_Closed_Clicked");
			hidePanel();
		}
	}

	/**
	 * Removes every event-bus observer owned by this panel, including those from downloadAudio,
	 * and detaches the call-state listener with LISTEN_NONE. It then stops playback, recording and
	 * the waves.
	 */
	private void releaseResources() {
		MainApplication.eventBus.unregisterOwner(this);
		if (telephonyManager != null && callStateListener != null) {
			telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
			callStateListener = null;
		}
		stopPlayback();
		cancelRecording();
		stopWaveAnimation();
		
	}



	/**
	 * An AUDIO_SIGN element held by ProfileElementManager, such as one submitted by saveAudio or
	 * deleteAudio, takes precedence over the profile's fields. Without one, the local path is
	 * derived from the profile's signature URL and user id.
	 */
	final void loadAudioSign() {
		AudioSignElement element = (AudioSignElement) ProfileElementManager.getInstance().getElement(ElementType.AUDIO_SIGN);
		if (element != null) {
			audioPath = element.localPath;
			audioDuration = element.audioLength;
		}
		else{
			UserProfile user = AccountManager.getProfile();
			audioPath = AudioSignElement.resolveLocalPath(user.audioSignatureUrl, user.attributes.uid);
			audioDuration = AccountManager.getProfile().audioLength;
		}
		

	}
	

	
	/**
	 * Starts from NO_AUDIO. If the stored file is missing, downloadAudio switches to DOWNLOADING,
	 * and setHolder then draws whichever state resulted.
	 */
	private void initAudioState(){
		audioState = VoiceRecordState.NO_AUDIO;
		if (!readStoredAudioState()) {
			downloadAudio();
		}
		setHolder(audioState);
	}

	/**
	 * Reloads the stored signature: no path gives NO_AUDIO and an existing file SAVED. Returns
	 * false, with audioState left as it is, while the file is still missing.
	 */
	private boolean readStoredAudioState() {
		loadAudioSign();
		if (TextUtils.isEmpty(audioPath)) {
			audioState = VoiceRecordState.NO_AUDIO;
			return true;
		}
		if (new File(audioPath).exists()) {
			audioState = VoiceRecordState.SAVED;
			return true;
		}
		return false;
	}



	/**
	 * Subscribes this panel, as owner, to bus events; a finished profile load re-reads the
	 * signature state.
	 */
	private void registerListeners() {
		MainApplication.eventBus.register(this, "LOGIN_USER_PROFILE_FINISHED",
				new Observer() {
					@Override
					public void update(Observable observable, Object data) {
						initAudioState();
					}
				});
		
		MainApplication.eventBus.register(this, "HSIM_APP_ENTER_BACKGROUND",
				new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				return;
			}
		});
		
		// Cancel recording and stop playback when an incoming call rings; outgoing calls are ignored.
		MainApplication.eventBus.register(this, "SYSTEM_PHONE_STATE_CHANGED", new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				// The event data is a map holding the receiving Context under "context" and the
				// broadcast Intent under "intent".
				HashMap<String, Object> input = (HashMap<String, Object>) data;

				Context c = (Context) input.get("context");

				Intent intent = (Intent) input.get("intent");
				if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)){
					return;
				}
				TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
				// A call-state listener is registered with TelephonyManager on the first
				// non-outgoing event of this kind and kept until the panel is released.
				if (callStateListener != null) {
					return;
				}
				telephonyManager = tm;
				callStateListener = new PhoneStateListener(){
					@Override
					public void onCallStateChanged(int state,  String incomingNumber){
						super.onCallStateChanged(state, incomingNumber);
						switch(state){
							case TelephonyManager.CALL_STATE_RINGING:
								cancelRecording();
								// Playback is stopped through the manager without resetPlayState;
								// the listener's onDurationSet callback is what returns the
								// control to SHOW_PLAY.
								VoiceMessageManager.getInstance().stopPlaying();
								break;
						}

					}
				};
				tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		});
		
		MainApplication.eventBus.register(this, "SYSTEM_SCREEN_STATE_CHANGED", new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				return;
			}
		});
	}





	/**
	 * A deletion is submitted as an element with an empty path, zero length and a fresh timestamp,
	 * marked NEED_UPDATE_TO_IHS. Then playback stops and the panel slides out.
	 */
	final void deleteAudio(){
		FlurryReporter.endEvent("PA_AudioPanel_Delete_Button_Clicked");
		audioDuration = 0;
		audioPath = "";
		audioTimestamp = AccountManager.getServerTime() / 1000;
		AudioSignElement element = new AudioSignElement(audioPath, UploadStatus.NEED_UPDATE_TO_IHS, audioTimestamp, audioDuration);
		ProfileElementManager.getInstance().submitElement(element);
		stopPlayback();
		dismiss();
	}






	/**
	 * Closes at once through BaseScreen's dismiss, skipping the slide-out animation.
	 */
	@Override
	public void onDestroy(){
		super.dismiss();
		super.onDestroy();
	}


	/**
	 * Releases the bus observers, the call listener and the audio before the base class tears the
	 * screen down.
	 */
	@Override
	protected void destroy() {
		releaseResources();
		super.destroy();
	}




}
