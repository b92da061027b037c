/*
 * Shows one pager page for a media item: a square photo that loads a cached thumbnail and then the
 * full image, and, for items with video, a downloaded clip that plays over the photo. The video is
 * fetched only after the full image succeeds, or is found in the cache. Once the video is ready,
 * autoplay is scheduled and taps toggle play and pause. The playState field drives updateControls,
 * which decides which views and control icon are visible. Two RepeatTimer tasks delay autoplay and
 * the fade from photo to video. The owning adapter must call stopVideo when the page leaves focus
 * and recycle when it is destroyed.
 */
package com.galmelin.instamessage.free.photoview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.tormerio.util.Logger;
import com.galmelin.instamessage.free.view.HSVideoView;
import com.eltevia.bitmap.LoadCallback;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.navigation.PanelState;
import com.eltevia.network.FileDownloadRequest;
import com.eltevia.network.ProgressListener;
import com.eltevia.network.RequestState;
import com.eltevia.network.ResponseListener;
import com.eltevia.util.CacheManager;
import com.eltevia.util.RepeatTimer;
import com.eltevia.view.CircularProgressBar;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.LoadStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PhotoCellView extends FrameLayout {

	private Panel host;
	private RepeatTimer autoPlayTask;
	/**
	 * Starts as an empty request so getState can be queried before any download. loadVideo
	 * replaces it only when no download is running, so each cell starts at most one download at a
	 * time.
	 */
	private FileDownloadRequest downloadTask = new FileDownloadRequest(null,
			null, null);
	/**
	 * Milliseconds from scheduleAutoPlay to the playVideo call.
	 */
	private int autoPlayDelay = 500;
	private ViewPager viewPager;
	private PhotoLoadListener loadListener;
	private RelativeLayout downloadingBg;

	HSIMImageView photoView;
	HSVideoView videoView;
	CircularProgressBar progressBar;
	ImageView videoControl;
	private ImageView refreshButton;
	/**
	 * Current playback phase, read by updateControls and by the tap handlers to choose between
	 * play and pause.
	 */
	VideoPlayState playState;

	InstagramMedia item;
	/**
	 * Pending one-shot that, after the player is prepared, fades the photo out and marks the state
	 * PLAYING. It is stopped whenever playback is paused, stopped or rescheduled.
	 */
	RepeatTimer preparedTask;
	int position;

	/**
	 * Milliseconds for the control fade-out, and also the delay before the photo fades once the
	 * player is prepared.
	 */
	int playFadeDuration = 350;
	int stopFadeDuration = 350;
	/**
	 * Completions since the last setItem, so the first finish and later repeats are reported as
	 * different events.
	 */
	int completionCount = 0;

	public PhotoCellView(Panel host, ViewPager pager, int position) {
		super(host.getContext());
		this.host = host;
		this.viewPager = pager;
		this.position = position;

		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.photo_pager_cell, null);

		this.photoView = (HSIMImageView) view.findViewById(R.id.iv_photo);

		videoView = (HSVideoView) view.findViewById(R.id.vv_video);
		progressBar = (CircularProgressBar) view
				.findViewById(R.id.circular_progress_bar);
		downloadingBg = (RelativeLayout) view
				.findViewById(R.id.downloading_progress_bg);
		progressBar.setBarForeColor(Color.WHITE);
		progressBar.setBarBackColor(Color.parseColor("#646464"));
		progressBar.setViewBackColor(Color.TRANSPARENT);
		progressBar.setBarWidth(4);

		videoControl = (ImageView) view
				.findViewById(R.id.iv_photo_video_control);

		refreshButton = (ImageView) view.findViewById(R.id.iv_refresh);
		// Retrying resets the progress arc to zero and rebinds the same item through setItem,
		// which restarts whichever of photo and video is not already loading.
		refreshButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				FlurryReporter.endEvent("PhotoView_RefreshButton_Clicked");

				progressBar.setSweepAngle(0);
				setItem(item);
			}
		});

		// On finish, reports a first or repeat completion, then stops with a fade so the photo
		// shows again instead of the clip looping.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer arg0) {
				completionCount++;
				if (completionCount == 1) {
					FlurryReporter.endEvent("Video_Play_First");
				} else if (completionCount > 1) {
					FlurryReporter.endEvent("Video_Play_Repeat");
				}
				FlurryReporter.endEvent("Video_Playing_End");
				stopVideo(true);
			}
		});

		View photoAreaView = view.findViewById(R.id.photo_origin_area);
		// Makes the photo area a square as wide as the screen, pushed down by the popup's margin.
		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
				PanelActivity.getDisplayMetrics().widthPixels,
				PanelActivity.getDisplayMetrics().widthPixels);
		params.topMargin = PhotoPopup.margin;
		photoAreaView.setLayoutParams(params);
		addView(view);

	}

	/**
	 * Builds an alpha animation from startAlpha to endAlpha over duration milliseconds with easing
	 * at both ends. Equal alphas give a pure delay, which is how playVideo uses it.
	 */
	final Animation createFadeAnimation(int duration, float startAlpha,
			float endAlpha) {
		AlphaAnimation fadeAnimation = new AlphaAnimation(startAlpha, endAlpha);
		fadeAnimation.setDuration(duration);
		fadeAnimation
				.setInterpolator(AnimationUtils.loadInterpolator(
						MainApplication.getInstance(),
						android.R.anim.accelerate_decelerate_interpolator));
		return fadeAnimation;
	}

	/**
	 * Makes sure the video file for media is cached; items without video are ignored, and for
	 * video items playState is reset to INIT. A file already on disk calls onVideoReady at once.
	 * Otherwise a download starts unless one is already running, and a given listener is attached
	 * to the current request.
	 */
	private void loadVideo(InstagramMedia media, final VideoLoadListener listener) {
		if (media.hasVideo()) {
			playState = VideoPlayState.INIT;
			String videoFilePath = CacheManager.getVideoPath(media.videoUrl);
			File videoFile = new File(videoFilePath);
			if (videoFile.exists()) {
				if (listener != null) {
					listener.onVideoReady();
				}
				return;
			}
			// A request already in flight is reused rather than restarted, so a later call with a
			// listener, such as the one from onPhotoLoaded after bindItem, simply hooks onto it.
			if (downloadTask.getState() != RequestState.Running) {
				downloadTask = new FileDownloadRequest(media.videoUrl,
						videoFilePath, null);
				downloadTask.start();
				FlurryReporter.endEvent("Video_Downloading_Begin");
			}

			if (listener != null) {
				downloadTask.setCallback(new ResponseListener() {

					public void onFail(int statusCode,
							boolean connectionFinished, String errMsg) {
						if (isCurrentPage()) {
							Logger.debug("download Video failed,Position:"
									+ position + ",statusCode:" + statusCode
									+ " connectionFinished:"
									+ connectionFinished + " errorMsg:"
									+ errMsg);
						}
						if (listener != null) {
							listener.onVideoFailed();
						}
					}

					public void onSuccess(Object response) {
						FlurryReporter.endEvent("Video_Downloading_End");
						if (listener != null) {
							listener.onVideoReady();
						}
					}

				});
				// Shows the pulsing control while the request runs, or the refresh button if it
				// has already failed.
				showDownloadState();
			}
		}
	}

	/**
	 * Stores the item and listener and starts loading. The ids loadingItem and nullItem mark the
	 * adapter's trailing placeholder pages: the first shows only a spinner, the second shows
	 * nothing, and neither loads media.
	 */
	public void bindItem(final InstagramMedia media, PhotoLoadListener listener) {
		item = media;
		loadListener = listener;
		if (item.id.equalsIgnoreCase("loadingItem")) {
			progressBar.setVisibility(View.VISIBLE);
			downloadingBg.setVisibility(View.VISIBLE);
			return;
		}
		if (item.id.equalsIgnoreCase("nullItem"))
			return;

		loadPhoto(media);
		// Passing no listener starts the download early; onPhotoLoaded attaches the real listener
		// once the photo is in.
		loadVideo(media, (VideoLoadListener) null);
	}

	/**
	 * Reports the load as unfinished, shows the cached thumbnail if present, then requests the
	 * full image. A true return from loadImageByKey means the image is already available, so
	 * onPhotoLoaded runs synchronously. Otherwise the spinner shows and the callback finishes the
	 * load later.
	 */
	private void loadPhoto(final InstagramMedia item) {
		if (loadListener != null)
			loadListener.onPhotoLoadChanged(false);

		this.photoView.setRemoteProgressListener(new ProgressListener() {
			public void onProgress(float progress) {
				// Turns progress into an arc angle; for example, a progress of 0.25 gives 90
				// degrees.
				progressBar.setSweepAngle(360 * progress);
			}
		});

		if (!this.photoView.loadImage(
				CacheManager.getCachedFilePath(item.thumbnailUrl), true, 0,
				null)) {
			// No cached thumbnail, so any bitmap left from an earlier item is cleared.
			this.photoView.setImageBitmap(null);
		}
		if (this.photoView.loadImageByKey(item.imageUrl, false, 0,
				new LoadCallback() {

					public void onFailure(Throwable throwable) {
						onPhotoLoaded(false);
					}

					public void onSuccess(Bitmap bitmap) {
						onPhotoLoaded(true);
					}

				})) {
			onPhotoLoaded(true);
		} else {
			showPhoto();
			downloadingBg.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Shows the photo. On success it moves on to the video and tells the listener the page has
	 * finished loading; on failure it shows the refresh button over the background.
	 */
	private void onPhotoLoaded(boolean loaded) {
		showPhoto();

		if (loaded) {
			if (isCurrentPage()) {
				Logger.debug("loadPhotoSuccess,Position:" + position);
			}
			// Tap handlers are installed only once the video is ready, so tapping before then does
			// not try to play.
			loadVideo(item, new VideoLoadListener() {
				public void onVideoReady() {
					if (isCurrentPage()) {
						Logger.debug("video download success,Position:"
								+ position);
					}

					// Redraws the controls for the finished download, then queues autoplay after
					// autoPlayDelay.
					showDownloadState();
					scheduleAutoPlay();

					videoView
							.setOnTouchListener(new android.view.View.OnTouchListener() {
								public boolean onTouch(View view,
										MotionEvent motionevent) {
									// Action 1 is MotionEvent.ACTION_UP, so a tap toggles playback
									// on release; returning true consumes every touch event.
									if (motionevent.getAction() == 1)
										if (playState == VideoPlayState.PLAYING) {
											pauseVideo();
										} else {
											playVideo();
										}
									return true;
								}
							});
					videoControl.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							if (playState == VideoPlayState.PLAYING) {
								pauseVideo();
							} else {
								playVideo();
							}
						}

					});
					photoView.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							if (playState == VideoPlayState.PLAYING) {
								pauseVideo();
							} else {
								playVideo();
							}
						}

					});
				}

				public void onVideoFailed() {
					showDownloadState();
				}

			});

			if (loadListener != null)
				loadListener.onPhotoLoadChanged(true);
		} else {
			downloadingBg.setVisibility(View.VISIBLE);
			refreshButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the overlay views and stops the control's animation. videoView is left alone, so
	 * callers must set its visibility themselves when needed.
	 */
	private void hideAllViews() {
		this.progressBar.setVisibility(View.GONE);
		this.refreshButton.setVisibility(View.GONE);
		this.downloadingBg.setVisibility(View.GONE);
		this.photoView.setVisibility(View.GONE);
		this.videoControl.setVisibility(View.GONE);
		this.videoControl.clearAnimation();
	}

	/**
	 * Rebuilds visibility from playState. PREPARE shows photo and video together so the video can
	 * start underneath before the photo fades. PLAYING leaves the photo hidden, and PAUSE shows
	 * the stop icon. STOP hides the video and shows the play icon only on the selected page,
	 * otherwise the plain video badge.
	 */
	final void updateControls() {
		hideAllViews();
		photoView.setVisibility(View.GONE);
		if (item.hasVideo()) {
			videoControl.setVisibility(View.VISIBLE);
		} else {
			videoControl.setVisibility(View.GONE);
		}

		switch (playState) {
		case PREPARE:
			photoView.setVisibility(View.VISIBLE);
			videoView.setVisibility(View.VISIBLE);
			videoControl.setVisibility(View.GONE);
			break;
		case PLAYING:
			videoControl.setVisibility(View.GONE);
			break;
		case PAUSE:
			videoControl
					.setBackgroundResource(R.drawable.messenger_browse_photoview_video_stop);
			break;
		case STOP:
			photoView.setVisibility(View.VISIBLE);
			videoView.setVisibility(View.GONE);
			if (viewPager.getCurrentItem() == position) {
				videoControl
						.setBackgroundResource(R.drawable.messenger_browse_photoview_video_play);
			} else {
				videoControl
						.setBackgroundResource(R.drawable.messenger_browse_photoview_video);
			}
			break;
		case INIT:
			break;
		}
	}

	/**
	 * Resumes from PAUSE, or otherwise enters PREPARE and starts the player. The control fades out
	 * over playFadeDuration; on the prepare path a 100 ms full-alpha animation runs first as a
	 * delay. If the page is no longer current by then, it stops without animation instead of
	 * starting.
	 */
	final void playVideo() {
		if (item.hasVideo()) {
			try {
				Logger.debug("videoPlayState:" + playState);
				if (playState == VideoPlayState.PAUSE) {
					playState = VideoPlayState.PLAYING;
					updateControls();
					videoControl.startAnimation(createFadeAnimation(
							playFadeDuration, 1.0F, 0.0F));
				} else {
					playState = VideoPlayState.PREPARE;
					updateControls();
					Animation videoControlAnimation = createFadeAnimation(
							100, 1.0F, 1.0F);
					videoControl.startAnimation(videoControlAnimation);
					videoControlAnimation
							.setAnimationListener(new Animation.AnimationListener() {
								public void onAnimationEnd(Animation animation) {
									videoControl
											.startAnimation(createFadeAnimation(
													playFadeDuration, 1.0F,
													0.0F));
								}

								public void onAnimationRepeat(Animation animation) {
								}

								public void onAnimationStart(Animation animation) {
								}

							});
				}
				if (!isCurrentPage()) {
					stopVideo(false);
				} else {
					// A player error is shown in a toast, logged with device details, and ends in
					// an animated stop. Returning true marks it handled, so VideoView does no
					// default error handling.
					videoView
							.setOnErrorListener(new MediaPlayer.OnErrorListener() {
								public boolean onError(MediaPlayer player,
										int errorWhat, int errorExtra) {
									Toast.makeText(getContext(),
											"An error occurred,error code:"
													+ errorExtra,
											Toast.LENGTH_SHORT).show();

									Map kv = new HashMap();
									kv.put("Err_what",
											String.valueOf(errorWhat));
									kv.put("Err_extra",
											String.valueOf(errorExtra));
									kv.put("width_height",
											new StringBuilder()
													.append(PanelActivity
															.getDisplayMetrics().widthPixels)
													.append("_")
													.append(PanelActivity
															.getDisplayMetrics().heightPixels)
													.toString());
									kv.put("AndroidVersion", Build.VERSION
											.RELEASE);
									kv.put("DeviceModel", Build.MODEL);
									kv.put("Manufacturer", Build.MANUFACTURER);
									FlurryReporter.logEvent("VideoPlayError",
											kv);

									stopVideo(true);
									return true;
								}
							});
					videoView
							.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								// Waits playFadeDuration after preparation, then fades the photo
								// out over stopFadeDuration and marks PLAYING. With both at 350,
								// the photo is fully gone about 700 ms after preparation. A page
								// swiped away in the meantime is stopped instead.
								public void onPrepared(MediaPlayer arg0) {
									// Drops any earlier pending fade so only one runs.
									if (preparedTask != null) {
										preparedTask.stop();
									}
									Logger.debug("videoPlayState222:"
											+ String.valueOf(playState));
									preparedTask = RepeatTimer
											.scheduleOnceAfter(
													new Runnable() {
														public void run() {
															if (isCurrentPage()) {
																photoView
																		.startAnimation(createFadeAnimation(
																				stopFadeDuration,
																				1.0F,
																				0.0F));
																playState = VideoPlayState.PLAYING;
																updateControls();
																FlurryReporter
																		.endEvent("Video_Playing_Begin");
															} else {
																stopVideo(false);
															}
														}
													}, playFadeDuration);

								}

							});
					videoView.start();
				}

			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Cancels the pending autoplay and photo fade so neither restarts playback after the pause.
	 */
	final void pauseVideo() {
		if (item.hasVideo()) {
			if (autoPlayTask != null) {
				autoPlayTask.stop();
			}
			if (preparedTask != null) {
				preparedTask.stop();
			}
			videoView.pause();
			playState = VideoPlayState.PAUSE;
			updateControls();
		}
	}

	/**
	 * True only while the host panel is showing or shown and the pager's current item is this
	 * cell's position.
	 */
	final boolean isCurrentPage() {
		return ((host.getState() == PanelState.SHOWING || host.getState() == PanelState.SHOWN)
				&& viewPager != null && viewPager.getCurrentItem() == position);

	}

	/**
	 * Shows the photo alone, with the neutral video badge for video items.
	 */
	private void showPhoto() {
		hideAllViews();
		photoView.setVisibility(View.VISIBLE);
		if (item.hasVideo()) {
			videoControl.setVisibility(View.VISIBLE);
			videoControl
					.setBackgroundResource(R.drawable.messenger_browse_photoview_video);
		} else {
			videoControl.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the photo and reflects the download state. While it runs, the control pulses between
	 * full and 30% alpha every 500 ms, reversing forever; after a failure the refresh button
	 * appears.
	 */
	final void showDownloadState() {
		hideAllViews();
		photoView.setVisibility(View.VISIBLE);
		if (item.hasVideo()) {
			videoControl.setVisibility(View.VISIBLE);
		} else {
			videoControl.setVisibility(View.GONE);
		}
		if (downloadTask != null) {
			switch (downloadTask.getState()) {
			case Running:
				Animation videoControlAnimation = createFadeAnimation(500, 1f,
						0.3f);
				videoControlAnimation.setRepeatMode(Animation.REVERSE);
				videoControlAnimation.setRepeatCount(Animation.INFINITE);
				videoControl.startAnimation(videoControlAnimation);
				break;
			case Failed:
				this.refreshButton.setVisibility(View.VISIBLE);
				this.downloadingBg.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Points the player at the cached file through a content URI and schedules playVideo after
	 * autoPlayDelay, replacing any earlier schedule. If the file is missing, the refresh button
	 * shows instead.
	 */
	public void scheduleAutoPlay() {
		if (item.hasVideo()) {
			if (preparedTask != null)
				preparedTask.stop();
			String videoFilePath = CacheManager.getVideoPath(item.videoUrl);
			File videoFile = new File(videoFilePath);
			if (videoFile.exists()) {
				String uriPath = "content://config.InstaFriendVideoProvider/"
						+ videoFilePath;
				videoView.setVideoURI(Uri.parse(uriPath));
				videoView.setBackgroundColor(0xffffff);
				if (autoPlayTask != null) {
					autoPlayTask.stop();
				}
				autoPlayTask = RepeatTimer.scheduleOnceAfter(new Runnable() {
					public void run() {
						playVideo();
					}
				}, autoPlayDelay);
			} else {
				this.refreshButton.setVisibility(View.VISIBLE);
				this.downloadingBg.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Rebinds the cell and resets the completion count. A photo already loading, or a download
	 * already running, is left to finish rather than restarted.
	 */
	public void setItem(InstagramMedia media) {
		item = media;
		completionCount = 0;
		if (photoView.getImageLoadStatus() != LoadStatus.LOADING)
			loadPhoto(item);

		if (downloadTask.getState() != RequestState.Running)
			loadVideo(item, (VideoLoadListener) null);
	}

	/**
	 * Acts only on video items whose file is cached. From INIT or STOP it just redraws the
	 * controls. Otherwise it cancels the timers and then either pauses, fades the photo back in
	 * over stopFadeDuration and stops playback when the fade ends, or stops at once.
	 */
	public void stopVideo(boolean animation) {
		if (item.hasVideo()) {
			String videoTempPath = CacheManager.getVideoPath(item.videoUrl);
			if (new File(videoTempPath).exists()) {
				if (playState == VideoPlayState.INIT
						|| playState == VideoPlayState.STOP) {
					playState = VideoPlayState.STOP;
					updateControls();
				} else {
					if (autoPlayTask != null) {
						autoPlayTask.stop();
					}
					if (preparedTask != null) {
						preparedTask.stop();
					}
					if (animation) {
						if (videoView.isPlaying()) {
							videoView.pause();
						}
						Logger.debug("stopVideo:" + position);
						Animation animation2 = createFadeAnimation(
								stopFadeDuration, 0.0F, 1.0F);
						photoView.startAnimation(animation2);
						animation2
								.setAnimationListener(new Animation.AnimationListener() {
									public void onAnimationEnd(
											Animation animation) {
										photoView.clearAnimation();
										// stopPlayback waits for the fade, so the last frame stays
										// behind the photo while the photo appears.
										videoView.stopPlayback();
										playState = VideoPlayState.STOP;
										updateControls();
										Logger.debug("stopPlayback:"
												+ position);
									}

									public void onAnimationRepeat(
											Animation animation) {
									}

									public void onAnimationStart(
											Animation animation) {
									}

								});
					} else {
						videoView.stopPlayback();
						playState = VideoPlayState.STOP;
						updateControls();
					}
				}
			}
		}
	}

	/**
	 * Releases what the cell holds. Playback is stopped before the bitmap is cleared, the cell is
	 * unregistered from the event bus, and the pending timers and download are cancelled.
	 */
	public void recycle() {
		stopVideo(false);
		photoView.clearAnimation();
		photoView.clearBitmap();
		MainApplication.eventBus.unregisterOwner(this);
		if (preparedTask != null) {
			preparedTask.stop();
		}
		if (autoPlayTask != null) {
			autoPlayTask.stop();
		}
		if (downloadTask != null) {
			downloadTask.cancel();
		}
	}
}
