/*
 * Shows a user's photos as a full-screen panel that zooms up from a grid cell into a swipeable
 * pager, and zooms back down into that cell when closed. onCreate runs the opening animation and
 * attaches the pager adapter. The page-change listener keeps currentIndex and currentPhoto in step
 * with the pager, updates the like and caption controls, and asks the MediaLoader for more photos
 * near the end of the list. Likes are shown at once and reverted if the request fails.
 * dismissPanel runs the reverse animation, and runPendingActions and destroy release the adapter,
 * the loader listener, the pending request and the phone listener.
 */
package com.galmelin.instamessage.free.photoview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.DisplayState;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.MediaCacheDatabase;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.api.InstagramApi;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.InstagramRequest;
import com.tormerio.util.Logger;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.navigation.PresentStyle;
import com.eltevia.network.ResponseListener;
import com.eltevia.util.CacheManager;
import com.eltevia.view.HSIMImageView;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class PhotoPopup extends Panel {
	/**
	 * Top offset of the photo area. Layout math below places the square photo between this offset
	 * and this offset plus the screen width.
	 */
	static final int margin = PanelActivity.dpToPx(40);
	private MediaLoadListener pagerListener;
	
	MediaList photos;
	private UserProfile user;
	/**
	 * Snapshot of photos.size() taken just before a load starts. onLoaded compares currentIndex
	 * with it to tell whether the user was on the last real photo or on a placeholder page past
	 * it.
	 */
	int itemCount;
	int currentIndex;
	private ChatOverPhotoController chatOverlay; 
	PhotoPagerListener transitionHelper;
	MediaLoader dataLoader = new MediaLoader();
	final String entryPoint; 
	private int windowTop;
	private float originX;
	private float originY;
	private float screenWidth;
	private float screenSize;
	private float targetX;
	private float targetY;
	private float targetWidth;
	private float targetHeight;
	private long animDuration;
	/**
	 * True while the open or close animation runs. It blocks a second dismissPanel and keeps the
	 * like, caption and note controls hidden until showContent runs.
	 */
	boolean animating;
	private boolean captionCollapsed = true;
	/**
	 * Set again in onCreate, so the first page selection after opening does not report to
	 * transitionHelper. onAnimationEnd reports the item itself.
	 */
	boolean ignoreFirstSelect = true; 
	/**
	 * Number of caption lines shown while collapsed. The constructor sets it from the screen
	 * height.
	 */
	int captionLines = 3; 
	
	RelativeLayout popupLayout; 
	ImageView popupBackground;
	HSIMImageView animatedImage; 
	private ImageView closeButton;
	ViewPager photoPager;
	PhotoPagerAdapter pagerAdapter;
	private ScrollView captionScroll; 
	TextView captionText;
	ImageView captionButton;
	ImageView captionButtonMask;
	ImageView likeButton;
	TextView likeCount; 
	View privateNote;
	private ImageView chatIcon;
	private TextView chatText;
	InstagramMedia currentPhoto;
	/**
	 * At most one like or unlike request is kept. A new tap cancels the previous one, and
	 * runPendingActions cancels whatever is left.
	 */
	InstagramRequest pendingRequest;
	private RelativeLayout descriptionLayout;
	private PhoneStateListener phoneStateListener;

	public PhotoPopup(Context context, String entryPoint, UserProfile user, MediaList photos, int index, PhotoPagerListener transitionHelper) {
		super(context, R.layout.photo_pager);
		
		this.entryPoint = entryPoint;
		this.user = user;
		this.photos = photos;
		this.currentIndex = index;
		this.transitionHelper = transitionHelper;

		View view = getRootView();
		
		popupLayout = (RelativeLayout) view.findViewById(R.id.layout_photo_popup);
		popupBackground = (ImageView) view.findViewById(R.id.layout_photo_popup_bg);
		animatedImage = (HSIMImageView) view.findViewById(R.id.iv_image_animation);
		closeButton = (ImageView) view.findViewById(R.id.iv_close);
		photoPager = (ViewPager) view.findViewById(R.id.vp_Photo_Pager);
		pagerAdapter = new PhotoPagerAdapter(this, photos, photoPager);
		captionScroll = (ScrollView) view.findViewById(R.id.sv_photo_caption_scrollview);
		captionText = (TextView) view.findViewById(R.id.tv_photo_caption);
		captionButton = (ImageView) view.findViewById(R.id.iv_caption_btn_icon);
		captionButtonMask = (ImageView) view.findViewById(R.id.iv_caption_btn_icon_mask);
		likeButton = (ImageView) view.findViewById(R.id.iv_heart);
		likeCount = (TextView) view.findViewById(R.id.tv_photo_like);
		
		chatIcon = (ImageView) view.findViewById(R.id.iv_chatoverphoto);
		chatText  	= (TextView) view.findViewById(R.id.tv_chatoverphoto);
		
		privateNote = view.findViewById(R.id.layout_private_note);
		if (shouldShowPrivateNote()) {
			privateNote.setVisibility(View.VISIBLE);
		} 
		descriptionLayout = (RelativeLayout) view.findViewById(R.id.layout_description);
		
		// Positions at or past photos.size() are placeholder pages the adapter shows while the
		// list has a next page, so every branch checks the position against the list size first.
		photoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (currentIndex != position) {
					FlurryReporter.endEvent("PhotoView_Photo_Swipe");
				}
				currentIndex = position;
				// Only real photos update currentPhoto and the controls. A placeholder position
				// leaves currentPhoto on the last real photo.
				if (position < photos.size()) {
					currentPhoto = photos.get(currentIndex);

					// A photo still marked SHOW is now seen. Its state is cleared and it is marked
					// touched in the media cache, so the marker stays gone after the cache is
					// reread.
					if (currentPhoto.status == DisplayState.SHOW) { 
						photos.get(currentIndex).status = DisplayState.NOTSHOW;
						MediaCacheDatabase.getInstance().markTouched(currentPhoto.id);

						if (entryPoint.equalsIgnoreCase("ProfilePanel")) {
							FlurryReporter.endEvent("Profile_RedPoint_isDisappeared"); 
						} else if (entryPoint.equalsIgnoreCase("PhotoPanel")) {
							FlurryReporter.endEvent("PhotoSeeMore_RedPoint_isDisappeared"); 
						}

						DisplayState nearbyRedpointPhotoState = DisplayState.NOTSHOW;
						int nearbyPhotoLimitCount = RemoteConfigReader.getNearbyRedPointPicCount();
						// Scans only the first N photos, where N is the remote-configured count
						// capped by the list size. The all-cleared event is logged once none of
						// them is still SHOW. With N = 6 and 4 photos, only 4 are checked.
						for (int i = 0; i < Math.min(nearbyPhotoLimitCount, photos.size()); i++) { 
							if (photos.get(i).status == DisplayState.SHOW) {
								nearbyRedpointPhotoState = DisplayState.SHOW;
								break;
							}
						}
						if (nearbyRedpointPhotoState == DisplayState.NOTSHOW) { 
							if (entryPoint.equalsIgnoreCase("ProfilePanel")) {
								FlurryReporter.endEvent("Profile_AllRedPoint_isDisappeared"); 
							} else if (entryPoint.equalsIgnoreCase("PhotoPanel")) {
								FlurryReporter.endEvent("PhotoSeeMore_AllRedPoint_isDisappeared"); 
							}
						}
					}
					
					if (ignoreFirstSelect == false) {
						transitionHelper.onItemSelected(currentIndex);
					} else {
						ignoreFirstSelect = false;
					}
					
					updateLikeAndCaption();
				}
				// On a placeholder page the photo controls are hidden. The pager is held to at
				// most one placeholder: with 10 photos, position 11 is snapped back to 10.
				if (isPhotoReady()) {
					if (position >= photos.size()) {
						captionText.setVisibility(View.INVISIBLE);
						captionButton.setVisibility(View.INVISIBLE);
						likeCount.setVisibility(View.INVISIBLE);
						likeButton.setVisibility(View.INVISIBLE);
						
						if (shouldShowPrivateNote()){
							privateNote.setVisibility(View.INVISIBLE);
						}
					}
					if (position >= photos.size() + 1) photoPager.setCurrentItem(photos.size()); 
				}
			
				pagerAdapter.onPageSelected(position);
			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				if (isPhotoReady() && position >= photos.size() + 1) photoPager.setCurrentItem(photos.size());
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// State 1 is the dragging state. Starting a drag on the last real photo or past it
				// requests 20 more photos. itemCount records the size before the load, for
				// onLoaded.
				if (isPhotoReady() && photoPager.getCurrentItem() >= photos.size() - 1 && state == 1) {
					itemCount = photos.size();
					dataLoader.startLoading(user, 20, photos);
				}
			}
		});

		// The listener returns false, so the touch still reaches the views below. Any finger lift
		// collapses an expanded caption.
		popupLayout.setOnTouchListener(new View.OnTouchListener() { 
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					restoreCaption();
				}
				return false;
			}
		});
		
		captionButtonMask.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View view) {
				toggleCaption();
			}
		});
		
		captionText.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View view) {
				toggleCaption();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissPanel(true);
			}
		});
		
		likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The current photo is captured so the failure callbacks revert the photo that was
				// tapped, even if the user has swiped to another one since.
				final InstagramMedia media = currentPhoto;
				// Unlike path: the heart and the count change before the request is sent. For
				// example, 10 liked becomes 9 unliked at once, and a failure restores 10 liked.
				if (currentPhoto.userHasLiked) {
					FlurryReporter.endEvent("PhotoView_unLikeButton_Clicked");
					currentPhoto.userHasLiked = !currentPhoto.userHasLiked;
					likeButton.setBackgroundResource(R.drawable.photoview_like);
					likeCount.setText(formatLikeCount(--currentPhoto.likeCount));
					
					if (pendingRequest != null) {
						pendingRequest.cancel();
						pendingRequest = null;
					}
					// The request is stored so a later tap, or runPendingActions, can cancel it
					// before its callbacks run.
					pendingRequest = InstagramApi.unlikeMedia(currentPhoto.id, new ResponseListener() {
						@Override
						public void onSuccess(Object obj) {
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("success", "YES");
							AnalyticsAgent.getInstance().logEvent("Like_IGMPhoto_Result", param);
						}
						@Override
						public void onFail(int status, boolean hasError, String message) {
							if (status == 429) {
								FlurryReporter.endEvent("InstagramAPIAccess_Likes_Overlimit");
							}
							try {
								media.userHasLiked = !media.userHasLiked;
								media.likeCount++;
								// The UI is reverted only if the failed photo is still on screen.
								// Otherwise only the model fields are restored, and
								// updateLikeAndCaption shows them when the user returns to it.
								if (media == currentPhoto) {
									likeButton.setBackgroundResource(R.drawable.photoview_liked);
									likeCount.setText(formatLikeCount(media.likeCount));
								}
							} catch (Exception e) {
								// go on.
							}
							
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("success", "NO");
							AnalyticsAgent.getInstance().logEvent("Like_IGMPhoto_Result", param);
						}
					});
					pendingRequest.start();					
				} else {
					// Like path, the mirror of the unlike path. The count goes up and the heart
					// fills before the server answers, and onFail undoes both.
					FlurryReporter.endEvent("PhotoView_LikeButton_Clicked");
					likeButton.setBackgroundResource(R.drawable.photoview_liked);
					likeCount.setText(formatLikeCount(++currentPhoto.likeCount));
					currentPhoto.userHasLiked = !currentPhoto.userHasLiked;
					
					if (pendingRequest != null) {
						pendingRequest.cancel();
						pendingRequest = null;
					}
					pendingRequest = InstagramApi.likeMedia(currentPhoto.id, new ResponseListener() {
						@Override
						public void onSuccess(Object obj) {
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("success", "YES");
							AnalyticsAgent.getInstance().logEvent("Like_IGMPhoto_Result", param);
							
							// On success, a push of type Like_Photo is requested for the photo
							// owner, but only when the owner has a non-empty username.
							if (!TextUtils.isEmpty(user.attributes.username)) {
								ApiRequest request = ApiRequests.setPushTypeForUser("Like_Photo", user.attributes.username, null);
								request.start();
							}
						}
						@Override
						public void onFail(int status, boolean hasError, String message) {
							if (status == 429) {
								FlurryReporter.endEvent("InstagramAPIAccess_Likes_Overlimit");
							}
							try {
								media.likeCount--;
								media.userHasLiked = !media.userHasLiked;
								if (media == currentPhoto) {
									likeButton.setBackgroundResource(R.drawable.photoview_like);
									likeCount.setText(formatLikeCount(media.likeCount));
								}
							} catch (Exception e) {
								// go on.
							}
							
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("success", "NO");
							AnalyticsAgent.getInstance().logEvent("Like_IGMPhoto_Result", param);
						}
					});
					pendingRequest.start();					
					
					// isFriend is a nullable Boolean. The event is logged only when that status is
					// known.
					if (user.isFriend != null) {
						HashMap<String, String> eventInfo = new HashMap<String, String>();
						eventInfo.put("imUser", user.isFriend ? "YES" : "NO");
						FlurryReporter.logEvent("Like_IGMPhoto_IMUser", eventInfo);
					}
				}
			}
		}); 
		
		chatIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openChatOverPhoto(); 
				// The current page's cell is told to stop with true, matching dismissPanel, while
				// the chat overlay is on top.
				pagerAdapter.setCellStopped(photoPager.getCurrentItem(), true);
			}
		});

		// Number of caption lines shown while collapsed, by screen height
		if (PanelActivity.getDisplayMetrics().heightPixels <= 480) {
			captionLines = 1;
		} else if (PanelActivity.getDisplayMetrics().heightPixels < 800) {
			captionLines = 2;
		} else if (PanelActivity.getDisplayMetrics().heightPixels < 1280) {
			captionLines = 3;
		} else {
			captionLines = 4;
		}

		RelativeLayout.LayoutParams descriptionLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The description starts below the photo and the collapsed caption. On a 1080-wide screen,
		// with 3 lines of 40 px and 40 dp = 120 px, the top margin is 3*40 + 120 + 1080 = 1320 px.
		descriptionLayoutParams.setMargins(0, captionLines * captionText.getLineHeight() + PanelActivity.dpToPx(40) + PanelActivity.getDisplayMetrics().widthPixels, 0, 0);
		descriptionLayout.setLayoutParams(descriptionLayoutParams);
		

		// The zoom image is a square as wide as the screen, the same size as the photo area, so
		// the animation's end frame matches the pager page.
		RelativeLayout.LayoutParams animatedImageParams = new RelativeLayout.LayoutParams(PanelActivity.getDisplayMetrics().widthPixels, PanelActivity.getDisplayMetrics().widthPixels);
		animatedImage.setLayoutParams(animatedImageParams);

		animDuration = 350;
		registerEvents();
	}
	
	/**
	 * Reads the number of private notes saved for the current photo. It picks the plain icon for
	 * zero notes and the blue icon for one or more, and picks one of three strings for 0, 1 or
	 * more notes. %1 is replaced with the product name and %2 with the count.
	 */
	final void updateChatButton(){
		int count = PrivateNoteDatabase.getInstance().getNoteCount(currentPhoto.id);
		if (count == 0)
			chatIcon.setImageResource(R.drawable.selector_cop_photoview_startbutton);
		else
			chatIcon.setImageResource(R.drawable.selector_cop_photoview_startbutton_blue);
		
		int resId = count == 0 
				? R.string.cop_photoview_startbutton_text_0 
				: (count == 1 
				? R.string.cop_photoview_startbutton_text_1
				:R.string.cop_photoview_startbutton_text_n); 
		
		String s = getContext().getString(resId); 
		s = s.replace("%1", PrivateNoteSender.getProductName());
		s = s.replace("%2", String.valueOf(count));
		chatText.setText(s);
	}
	
	/**
	 * Called when the opening animation ends. It hides the zoom image, reveals the pager and
	 * caption, and lets updateLikeAndCaption decide which other controls to show, now that
	 * animating is false.
	 */
	final void showContent() {
		animatedImage.clearAnimation();
		animatedImage.setVisibility(View.INVISIBLE);

		closeButton.setVisibility(View.VISIBLE);
		photoPager.setVisibility(View.VISIBLE);
		captionScroll.setVisibility(View.VISIBLE);
		captionText.setVisibility(View.VISIBLE);

		updateLikeAndCaption();
	}
	
	/**
	 * True only when the adapter and list exist and the list has a non-empty nextUrl. The
	 * placeholder pages, the snap-back and the load-more trigger all depend on this, so they apply
	 * only while there is a next page.
	 */
	final boolean isPhotoReady() {
		return pagerAdapter != null && photos != null && photos.nextUrl != null && !TextUtils.isEmpty(photos.nextUrl);
	}
	
	/**
	 * The trailing placeholder pages appear only while a next page exists. notifyDataSetChanged
	 * makes the pager pick up photos added by a load.
	 */
	final void updateAdapter() {
		if (pagerAdapter != null) {
			if (isPhotoReady()) {
				pagerAdapter.showPlaceholders = true;
			} else {
				pagerAdapter.showPlaceholders = false;
			}
			pagerAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * A blocked user gets a dialog instead of the overlay. The dialog is tracked by the host
	 * activity. Otherwise the overlay is presented over this panel, and each sent note refreshes
	 * the chat button's count and label.
	 */
	final void openChatOverPhoto() {
		AnalyticsAgent.getInstance().logEvent("PhotoView_ChatOverPhoto_Clicked");
		InstagramMedia media = photos.get(currentIndex);
		
		if (UserDatabase.getInstance().isUserBlocked(user.attributes.uid)) {
			AlertDialog dlg = getHost().showConfirmDialog(0, R.string.chatuser_blocked, R.string.ok, null);
			getHost().trackPersistentDialog(dlg);
		} else {
			chatOverlay = new ChatOverPhotoController(getContext(), user, media);
			chatOverlay.setSendListener(new NoteSentListener() {
				@Override
				public void onNoteSent() {
					updateChatButton();
				}});
			present(chatOverlay, PresentStyle.ZOOM_OUT);
		}
	}
	
	/**
	 * Any count above 1 uses the plural resource string. Zero and one use the singular string,
	 * both lowercased, so 1 and 0 use the singular form and 5 uses the plural.
	 */
	private String formatLikeCount(int count) {
		String result = String.valueOf(count);
		if (count > 1) {
			result = result + " " + getContext().getString(R.string.likes).toLowerCase();
		} else {
			result = result + " " + getContext().getString(R.string.like).toLowerCase();
		}	
		return result;
	}
	
	// Loads the photo into the animated image and computes the start and end frames of the zoom
	private boolean prepareTransition(int index, boolean useCell) {
		if (index >= 0 && index < photos.size()) {
			InstagramMedia media = photos.get(index);
			
			boolean useCacheImage = true;
			if (useCell) {
				if (animatedImage.loadImage(CacheManager.getCachedFilePath(media.imageUrl), true, 0, null)) {
					useCacheImage = false;
				}
			}
				
			if (useCacheImage) {
				if (!animatedImage.loadImage(CacheManager.getCachedFilePath(media.thumbnailUrl), true, 0, null)) {
					return false;
				}
			}

			popupLayout.setVisibility(View.VISIBLE);
			animatedImage.setVisibility(View.VISIBLE);
			popupBackground.setVisibility(View.VISIBLE);

			closeButton.setVisibility(View.INVISIBLE);
			photoPager.setVisibility(View.INVISIBLE);
			captionScroll.setVisibility(View.INVISIBLE);
			captionText.setVisibility(View.INVISIBLE);
			captionButton.setVisibility(View.INVISIBLE);
			captionButtonMask.setVisibility(View.INVISIBLE);
			likeButton.setVisibility(View.INVISIBLE);
			likeCount.setVisibility(View.INVISIBLE);
			
			if (shouldShowPrivateNote()) {
				privateNote.setVisibility(View.INVISIBLE);
			} 

			Rect rect = new Rect();
			Window window = getHost().getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);

			// The grid cell's rectangle is in screen coordinates, while this layout starts below
			// the window's visible top, for example the status bar. Subtracting windowTop maps the
			// cell into panel coordinates: a cell at y = 300 with a 60 px status bar gives targetY
			// = 240.
			windowTop = rect.top;
			
			rect = transitionHelper.getItemRect(index);
			targetX = rect.left;
			targetY = rect.top - windowTop;
			targetWidth = rect.width();
			targetHeight = rect.height();
			
			photoPager.getGlobalVisibleRect(rect);
			originX = photoPager.getLeft();
			originY = margin;
			
			screenSize = PanelActivity.getDisplayMetrics().widthPixels;
			// Both scale factors are targetWidth / screenWidth. A 360 px cell on a 1080 px screen
			// scales the image between 1.0 and about 0.333.
			screenWidth = screenSize;
						
			// The caption is reset to collapsed for each transition, so toggleCaption starts from
			// the collapsed layout.
			captionCollapsed = true;
			
			return true;
		}
		return false;
	}
	
	private void registerEvents() {
		Logger.debug("registerEvent");
		// Each handler below stops the current page's cell with false: when the activity stops,
		// when a call rings, and when the screen turns off.
		MainApplication.eventBus.register(this, "HSIM_ACTIVITY_STOP", new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				Logger.info("ACTIVITY_STOP --------");
				if (pagerAdapter !=null) { 
					pagerAdapter.setCellStopped(photoPager.getCurrentItem(), false);
				}
			}
		});

		MainApplication.eventBus.register(this, "SYSTEM_PHONE_STATE_CHANGED", new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				@SuppressWarnings("unchecked")
				Intent intent = ((HashMap<String, Intent>) data).get("intent");
				@SuppressWarnings("unchecked")
				Context context = (Context) ((HashMap<String, Object>) data).get("context");
				// Only the first phone-state event that is not an outgoing call installs the
				// call-state listener. Later events return early, and destroy unregisters it.
				if (!intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
					TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					if (phoneStateListener != null) {
						return;
					}
					phoneStateListener = new PhoneStateListener() {
						@Override
						public void onCallStateChanged(int state, String incomingNumber) {
							super.onCallStateChanged(state, incomingNumber);
							switch (state) {
							case TelephonyManager.CALL_STATE_OFFHOOK:
								break;
							case TelephonyManager.CALL_STATE_RINGING:
								if (pagerAdapter!= null) {
									pagerAdapter.setCellStopped(photoPager.getCurrentItem(),  false);
								}
								break;
							case TelephonyManager.CALL_STATE_IDLE:
								break;
							default:
								break;
							}
						}
					};
					telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				}
			}
		});

		MainApplication.eventBus.register(this, "SYSTEM_SCREEN_STATE_CHANGED", new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				@SuppressWarnings("unchecked")
				Intent intent = ((HashMap<String, Intent>) data).get("intent");

				if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
					// do nothing
				} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
					if (pagerAdapter!= null) {
						pagerAdapter.setCellStopped(photoPager.getCurrentItem(),  false);
					}
				}
			}
		});

	}
	
	final boolean shouldShowPrivateNote() {
		// Shown only when the profile is known to be a friend, and is not the signed-in account's
		// own Instagram id.
		return user.isFriend != null && user.isFriend && !TextUtils.equals(user.attributes.uid, AccountManager.getInstagramId());
	}
	
	/**
	 * Works only while the caption button is visible. updateLikeAndCaption shows the button only
	 * after it has stored the full line count in the caption's tag, so the tag is always set when
	 * it is read here.
	 */
	final void toggleCaption() {
		if (captionButton.getVisibility() == View.VISIBLE) {
			if (captionCollapsed) {
				FlurryReporter.endEvent("PhotoView_showCompleteCaption");
				
				captionButton.setBackgroundResource(R.drawable.photoview_caption_folder_close);
				
				// Extra height is the hidden lines times the line height, capped at the pager
				// height plus 5 dp. For example, with 8 lines, 3 collapsed lines and 40 px lines,
				// the gain is 200 px, unless the pager is shorter.
				int captionIncreasedHeight = Math.min(
						(Integer.parseInt(captionText.getTag().toString()) - captionLines) * captionText.getLineHeight(),
						photoPager.getHeight() + PanelActivity.dpToPx(5));

				RelativeLayout.LayoutParams captionScrollLayoutParams = new RelativeLayout.LayoutParams(
						captionScroll.getWidth(), captionScroll.getHeight() + captionIncreasedHeight);
				captionScrollLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				// The scroll view grows upward. Its top margin is pulled up by the extra height,
				// so the expanded caption covers the lower part of the photo rather than pushing
				// content down.
				captionScrollLayoutParams.setMargins(0, margin + PanelActivity.getDisplayMetrics().widthPixels - captionIncreasedHeight + PanelActivity.dpToPx(5), 0, PanelActivity.dpToPx(5));
				captionScroll.setLayoutParams(captionScrollLayoutParams);
				captionScroll.setVerticalScrollBarEnabled(true);
				captionText.setMaxLines(Integer.parseInt(captionText
						.getTag().toString()));
				captionText.setSingleLine(false);
				captionText.setEllipsize(null);
			} else {
				// Collapse restores the same layout that updateLikeAndCaption sets: wrap-content
				// height just below the photo, no scroll bar, and the collapsed line count with an
				// end ellipsis.
				captionButton.setBackgroundResource(R.drawable.photoview_caption_folder_open);
				
				RelativeLayout.LayoutParams captionScrollLayoutParams = new RelativeLayout.LayoutParams(
						captionScroll.getWidth(), LayoutParams.WRAP_CONTENT);
				captionScrollLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				captionScrollLayoutParams.setMargins(0, margin + PanelActivity.getDisplayMetrics().widthPixels + PanelActivity.dpToPx(5), 0, PanelActivity.dpToPx(5));
				captionScroll.setLayoutParams(captionScrollLayoutParams);
				captionScroll.setVerticalScrollBarEnabled(false);
				captionText.setMaxLines(captionLines);
				captionText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			}
			captionCollapsed = !captionCollapsed;
		}
	}
	
	final void restoreCaption() {
		if (!captionCollapsed) {
			toggleCaption();
		}
	}
	
	/**
	 * Requires currentPhoto to be set. It resets the caption to collapsed each time it runs.
	 */
	final void updateLikeAndCaption() {
		
		if (currentPhoto.userHasLiked){
			likeButton.setBackgroundResource(R.drawable.photoview_liked);
		} else {
			likeButton.setBackgroundResource(R.drawable.photoview_like);
		}
		if (animating == false) {
			likeButton.setVisibility(View.VISIBLE);
			likeCount.setVisibility(View.VISIBLE);
			if (shouldShowPrivateNote()){
				privateNote.setVisibility(View.VISIBLE);
			} 
		}
		captionButton.setBackgroundResource(R.drawable.photoview_caption_folder_open);
		captionButton.setVisibility(View.INVISIBLE);

		RelativeLayout.LayoutParams pstr = new RelativeLayout.LayoutParams(captionScroll.getWidth(), LayoutParams.WRAP_CONTENT);
		pstr.addRule(RelativeLayout.CENTER_HORIZONTAL);
		pstr.setMargins(0, margin + PanelActivity.getDisplayMetrics().widthPixels + PanelActivity.dpToPx(5), 0, PanelActivity.dpToPx(5));
		captionScroll.setLayoutParams(pstr);
		captionScroll.setVerticalScrollBarEnabled(false);
		
		likeCount.setText(formatLikeCount(currentPhoto.likeCount));

		captionText.setVisibility(View.INVISIBLE);
		// The caption is first laid out invisible with no line limit, so the posted runnable can
		// read its full line count after layout.
		captionText.setMaxLines(1024);
		captionText.setSingleLine(false);
		captionText.setEllipsize(null);
		captionText.setText(currentPhoto.caption);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(PanelActivity.dpToPx(10), PanelActivity.dpToPx(5), PanelActivity.dpToPx(18), PanelActivity.dpToPx(10));
		captionText.setLayoutParams(params);
		// Runs after layout. It stores the full line count in the tag for toggleCaption, shows the
		// expand button only if the text needs more lines than captionLines, then clamps the text
		// and reveals it, unless an animation is running.
		captionText.post(new Runnable() {
			@Override
			public void run() {
				captionText.setTag(captionText.getLineCount());
				
				if (captionText.getLineCount() > captionLines) {
					if (animating == false) {
						captionButton.setVisibility(View.VISIBLE);
						captionButtonMask.setVisibility(View.VISIBLE);
					}
				} else {
					captionButton.setVisibility(View.INVISIBLE);
				}

				captionText.setMaxLines(captionLines);
				captionText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				
				if (animating == false) {
					captionText.setVisibility(View.VISIBLE);
				}
			}
		});
		if (shouldShowPrivateNote()) {
			updateChatButton();
		}
	}
	
	public void setDataLoader(MediaLoader loader) {
		if (loader != null) {
			dataLoader = loader;
		}
		
		// Runs after a load finishes, only while the popup is visible. If the user was on the last
		// real photo, the adapter is told about the first new page. If they were on a placeholder,
		// it is told about both pages at itemCount and itemCount + 1. currentPhoto and the caption
		// then follow whatever page the pager now shows.
		pagerListener = new MediaLoadListener() {
			@Override
			public void onLoaded() {
				if (popupLayout.getVisibility() == View.VISIBLE) {
					updateAdapter();
					
					if (currentIndex == itemCount - 1) {
						pagerAdapter.onPageSelected(itemCount);
					} else if (currentIndex >= itemCount) {
						pagerAdapter.onPageSelected(itemCount);
						pagerAdapter.onPageSelected(itemCount + 1);
					}
					
					currentPhoto = photos.get(photoPager.getCurrentItem());
					transitionHelper.onItemSelected(photoPager.getCurrentItem());
					if (currentIndex >= itemCount) {
						updateLikeAndCaption();
					}
				}
			}
			@Override
			public void onFailed() {
				// empty method, do nothing.
			}
		};

		// The listener stays attached to the loader until runPendingActions removes it.
		dataLoader.addListener(pagerListener);
	}
	
	@Override
	public void dismissPanel(boolean animated) {
		if (animating) {
			return;
		}
			
		if (animated) {
			// The animated close runs only when the adapter's flag for the current page is true.
			// In every other case, the panel closes at once through super.dismissPanel(false).
			if (pagerAdapter != null && pagerAdapter.pageFlags != null && pagerAdapter.pageFlags.get(photoPager.getCurrentItem()) != null && pagerAdapter.pageFlags.get(photoPager.getCurrentItem())) {
				pagerAdapter.setCellStopped(photoPager.getCurrentItem(), true);
				animating = true;
				currentIndex = photoPager.getCurrentItem();
				currentPhoto = photos.get(currentIndex);
				transitionHelper.onItemPlayStateChanged(currentIndex, false);
				// The cell is told about the current page before its rectangle is read, so the
				// zoom lands on the cell for the photo being viewed, not the one that was opened.
				transitionHelper.onItemSelected(currentIndex);
				if (prepareTransition(currentIndex, true)) { 
					AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
					alphaAnimation.setDuration(animDuration);
					alphaAnimation.setInterpolator(AnimationUtils.loadInterpolator(MainApplication.getInstance(), android.R.anim.accelerate_decelerate_interpolator));
	
					// The reverse of the opening animation. The background fades out while the
					// image shrinks from full width to the cell's scale and moves from the pager's
					// position to the cell's position.
					ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, targetWidth / screenWidth, 1.0f, targetWidth / screenWidth);
					scaleAnimation.setDuration(animDuration);
					TranslateAnimation translateAnimation = new TranslateAnimation(originX, targetX, originY, targetY);
					translateAnimation.setDuration(animDuration);
					
					AnimationSet imageAnimationSet = new AnimationSet(true);				
					imageAnimationSet.addAnimation(scaleAnimation);
					imageAnimationSet.addAnimation(translateAnimation);
					imageAnimationSet.setInterpolator(AnimationUtils.loadInterpolator(MainApplication.getInstance(), android.R.anim.accelerate_decelerate_interpolator));
		
					imageAnimationSet.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							// do nothing
						}
		
						@Override
						public void onAnimationRepeat(Animation animation) {
							// do nothing
						}
		
						@Override
						public void onAnimationEnd(Animation animation) {
							transitionHelper.onItemPlayStateChanged(currentIndex, true);
							// The real dismiss is posted 50 ms later, after the cell has been told
							// to resume playing.
							animatedImage.postDelayed(new Runnable() {
								@Override
								public void run() {
									PhotoPopup.super.dismissPanel(false);
								}
							}, 50);
						}
					});
		
					// Fill-after keeps the faded background and the shrunken image in their end
					// state until the panel is removed, so they do not snap back to full size
					// first.
					alphaAnimation.setFillEnabled(true);				
					alphaAnimation.setFillAfter(true);
					imageAnimationSet.setFillEnabled(true);
					imageAnimationSet.setFillAfter(true);
		
					popupBackground.startAnimation(alphaAnimation);
					animatedImage.startAnimation(imageAnimationSet);
					
					return;
				}
			}
		}
		
		super.dismissPanel(false);
	}
	
	/**
	 * Shared teardown. It cancels the like request, clears the animation flag, releases the pager
	 * cells, drops the adapter so later event callbacks skip it, hides the popup and detaches the
	 * loader listener.
	 */
	protected void runPendingActions() {
		if (pendingRequest != null) {
			pendingRequest.cancel();
			pendingRequest = null;
		}
		animating = false;
		animatedImage.clearAnimation();
		if (pagerAdapter != null) {
			pagerAdapter.releaseCells();
			pagerAdapter = null;
		}
		popupLayout.setVisibility(View.INVISIBLE);
		dataLoader.removeListener(pagerListener);
	}
	
	@Override
	public void onCreate() {
		// If a transition is still marked as running, the pending state is torn down instead of
		// opening again.
		if (animating) {
			runPendingActions();		
		} else {
			animating = true;
			// itemCount is snapshotted here as well, so onLoaded has a baseline even when the
			// first load was not started by a drag.
			itemCount = photos.size();
			currentPhoto = photos.get(currentIndex);
			ignoreFirstSelect = true;
			if (prepareTransition(currentIndex, false)) {
				transitionHelper.onItemPlayStateChanged(currentIndex, false);
				AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
				alphaAnimation.setDuration(animDuration);
				alphaAnimation.setInterpolator(AnimationUtils.loadInterpolator(MainApplication.getInstance(), android.R.anim.accelerate_decelerate_interpolator));
				
				ScaleAnimation scaleAnimation = new ScaleAnimation(targetWidth / screenWidth, 1.0f, targetWidth / screenWidth, 1.0f);
				scaleAnimation.setDuration(animDuration);
				TranslateAnimation translateAnimation = new TranslateAnimation(targetX, originX, targetY, originY);
				translateAnimation.setDuration(animDuration);
				
				AnimationSet imageAnimationSet = new AnimationSet(true);
				imageAnimationSet.addAnimation(scaleAnimation);
				imageAnimationSet.addAnimation(translateAnimation);
				imageAnimationSet.setInterpolator(AnimationUtils.loadInterpolator(MainApplication.getInstance(), android.R.anim.accelerate_decelerate_interpolator));
	
				// The adapter is attached when the fade starts, not earlier, so the pager fills in
				// behind the zoom image. onAnimationEnd then clears animating before showContent,
				// so the controls become visible.
				alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						updateAdapter();
						photoPager.setAdapter(pagerAdapter);
						photoPager.setCurrentItem(currentIndex);
					}
	
					@Override
					public void onAnimationRepeat(Animation animation) {
						// do nothing
					}
	
					@Override
					public void onAnimationEnd(Animation animation) {
						transitionHelper.onItemSelected(currentIndex);
						transitionHelper.onItemPlayStateChanged(currentIndex, true);
						animating = false;
						popupBackground.setAlpha(255);
						showContent();
						FlurryReporter.endEvent("PhotoView_isShowed");
					}
				});
	
				popupBackground.startAnimation(alphaAnimation);
				animatedImage.startAnimation(imageAnimationSet);
			} else {
				// When no cached image is available to animate, the panel closes at once rather
				// than opening without a transition.
				super.dismissPanel(false);
			}
		}
	}
	
	@Override
	public boolean handleBackPress() {
		// Back always closes the popup with the animated path, and the press is always reported as
		// handled.
		dismissPanel(true);
		return true;
	}
	
	@Override
	public void onDestroy() {
		if (chatOverlay != null) {
			chatOverlay.onDestroy();
		}
		
		// dismissPanel runs before super.onDestroy, so an animated close is not needed here and
		// the base class teardown runs last.
		dismissPanel(false);
		super.onDestroy();
	}
	
	@Override
	protected void destroy() {
		if (transitionHelper != null) {
			// Lets the grid cell resume whatever state was paused when the popup opened, even if
			// the popup is destroyed mid-animation.
			transitionHelper.onItemPlayStateChanged(currentIndex, true);
		}
		
		if (chatOverlay != null) {
			chatOverlay.dismissPanel(false);
		}
		
		runPendingActions();		
		animatedImage.clearBitmap();
		
		if (phoneStateListener != null) {
			TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			// LISTEN_NONE unregisters the call-state listener added in registerEvents, and
			// clearing the field lets a later phone event register again.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneStateListener = null;
		}
		
		super.destroy();
	}
}
