/*
 * Implements the chat input bar: a text field with a send button, a hold-to-record voice button,
 * an emoticon toggle and a pop-up menu for camera, photo picker and audio. bindChat must run
 * before any interaction, because nearly every handler uses chatHost and peerId. Each outgoing
 * message is built as a ChatMessage, saved, shown through chatHost.onMessageReceived and then
 * sent: text goes to ChatMessageSender, images go straight to ChatConnectionManager.sendMessage,
 * and voice is registered with ChatConnectionManager under its file path and sent when the
 * recorder callback reports that path. The recording state in audioRecording, audioRecordStopped,
 * lastAudioStopTime, audioTouchY and cancelThresholdY is shared by the hold button's touch
 * listener, the recorder progress callback and stopRecording.
 */
package com.galmelin.instamessage.free.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.chat.audio.RecordPromptView;
import com.galmelin.instamessage.free.chat.audio.VoiceMessageManager;
import com.galmelin.instamessage.free.chat.receive.ChatConnectionManager;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.chat.receive.ChatMessageSender;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.base.ClosableDialog;
import com.galmelin.instamessage.free.media.AppUtils;
import com.tormerio.emoticon.EmoticonParser;
import com.tormerio.emoticon.EmoticonType;
import com.tormerio.util.Logger;
import com.eltevia.bitmap.ImageLoader;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.DismissState;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.util.CommonUtils;
import com.eltevia.view.FinishListener;
import com.eltevia.view.ViewAnimator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;

public class ChatControlBarView extends RelativeLayout {
	/**
	 * Read once per view from remote config, with 1024 as the default. A value of zero or below
	 * turns off both the input length filter and the length check in insertText.
	 */
	private int maxTextLength = RemoteConfigReader.getInt("TextLength", 1024);
	ChatPage chatHost;
	EditText messageEditText;
	private TextView sendButton;
	TextView switchToTextButton;
	private TextView switchToVoiceButton;
	private ImageView emoticonButton;
	TextView audioHoldButton;
	View inputLayout;
	ImageView inputBottomFrame;
	ClosableDialog chatMenuPopup;
	RecordPromptView voiceRecordView;
	private ImageView menuChooseImage;
	private EmoticonType emoticonMode;;
	String peerId;
	/**
	 * Set when the camera is launched and read later by the activity-result observer, so a second
	 * camera tap replaces the path that a pending observer will use.
	 */
	String takePicturePath = null;
	
	/**
	 * False while the finger is above cancelThresholdY. While it is false, the progress callback
	 * leaves the delete icon in place instead of cycling the recording icons.
	 */
	boolean notInCancelZone = true;
	private boolean audioRecordStopped = false;
	private boolean audioRecording = false;
	boolean multimediaEnabled = false;
	/**
	 * Time of the last release or cancel on the hold button. startRecording ignores a press that
	 * comes within 400 ms of it.
	 */
	long lastAudioStopTime = 0;
	
	float audioTouchY = 0;
	/**
	 * Window y of the hold button's top edge, measured at the first recording and then reused. A
	 * touch whose raw y is smaller than this counts as being in the cancel zone.
	 */
	int cancelThresholdY = 0;

	
	
	public ChatControlBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating into this view must happen before initViews so that findViewById finds the
		// children. setupListeners in turn needs the fields that initViews assigns.
		LayoutInflater.from(getContext()).inflate(R.layout.chat_control_bar, this);
		initViews();
		setupListeners();
	}
	
	/**
	 * The file info list holds the thumbnail first when one exists, then the original. The message
	 * is saved with status 1 and shown locally, and the caller then sends it.
	 */
	private ChatMessage createImageMessage(String thumbnailPath, String originalPath) {
		ArrayList<Map> fileInfoList = new ArrayList<Map>();
		if (thumbnailPath != null)
			fileInfoList.add(buildImageInfo(thumbnailPath));
		fileInfoList.add(buildImageInfo(originalPath));
		ChatMessage msg = new ChatMessage(peerId, "", true, true, "Image", fileInfoList);
		msg.setStatus(1);
		msg.save();
		chatHost.onMessageReceived(msg);
		return msg;
	}
	
	/**
	 * inJustDecodeBounds makes decodeFile read only the image header, so the width and height are
	 * filled in without decoding any pixels.
	 */
	private Map buildImageInfo(String path) {
		Map original = new HashMap();
		original.put("RemoteURL", null);
		original.put("LocalPath", path);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		Map fileSize = new HashMap();
		fileSize.put("Width", opts.outWidth);
		fileSize.put("Height", opts.outHeight);
		original.put("FileSize", fileSize);
		return original;
	}
	
	/**
	 * Saved with status 7. Parsed emoticon tags are attached as EmojiData only when the parser
	 * returns any. The message is returned so the send button handler can hand it to
	 * ChatMessageSender.
	 */
	final ChatMessage createTextMessage(String messageBody) {
		ChatMessage textMessage =new ChatMessage(peerId, messageBody, true, true, "text", null);
		textMessage.setStatus(7);
		JSONArray emojiData = EmoticonParser.parseEmoticonTags(messageBody);
		if (emojiData != null)
			textMessage.putJsonValue("EmojiData", emojiData);
		textMessage.save();
		chatHost.onMessageReceived(textMessage);
		chatHost.showMultimediaTip();
		return textMessage;
	}
	
	/**
	 * Rotates the image by 90 degrees when its EXIF orientation is ROTATE_90 or a rotation is flagged.
	 */
	final void fixImageOrientation(String imageFilePath) {
		ChatConnectionManager chatConnectionManager = ChatConnectionManager.getInstance();
		try {
			ExifInterface ei = new ExifInterface(imageFilePath);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || chatConnectionManager.isConnected())
			{
				// The connection manager's flag is cleared before the rotation, so later images
				// rotate only when their own EXIF orientation is ROTATE_90.
				chatConnectionManager.setConnected(false);
				Logger.log("ORIENTATION_ROTATE_90");
				ImageUtils.rotateImageFile(imageFilePath, 90);
			}
		} catch (IOException e) {
			// A failure reading EXIF is only printed, and the image is left as it is.
			e.printStackTrace();
		}
	}
	
	/**
	 * A new listener is built for each recording. Only onTextReceived and onProgressChanged do any
	 * work.
	 */
	private ChatTransferListener getAudioCallback() {
		return new ChatTransferListener() {
			@Override
			public void onTextReceived(String remoteURL) {
				Logger.log("send audio file...");
				// The recorded file's local path is the key into the peer's pending messages. Removing the entry
				// before sending means a second callback with the same key sends nothing.
				LinkedHashMap<String, ChatMessage> messageMap = ChatConnectionManager.getInstance().getMessagesForUser(peerId);
				if(messageMap != null && messageMap.size() > 0){
					ChatMessage msg = messageMap.remove(remoteURL);
					if (msg != null)
						ChatConnectionManager.getInstance().sendMessage(msg);
				}
			}
			@Override
			public void onDurationSet(long milliseconds) {};
			@Override
			public void onProgressChanged(float seconds) {
				Logger.log("audiotime", "recordTime:" + seconds);
				// Seconds are scaled to tenths and truncated: 3.47 becomes 34 and then the label
				// 3.4".
				int tenth = (int)(seconds * 10);
				String tics = String.valueOf(tenth / 10) + "." + String.valueOf(tenth % 10) + "\"";
				voiceRecordView.setTimeText(tics);
				if (notInCancelZone) {
					// The icon steps 1.5 times per second, cycling through three frames: 0 to 0.66
					// s shows frame 1, 0.67 to 1.33 s frame 2, 1.34 to 1.99 s frame 3, and then it
					// repeats.
					int iconIndex = ((int)(seconds * 1.5)) % 3;
					int resId = 0;
					switch (iconIndex) {
					case 0:
						resId = R.drawable.chat_voice_recording_1;
						break;
					case 1:
						resId = R.drawable.chat_voice_recording_2;
						break;
					case 2:
						resId = R.drawable.chat_voice_recording_3;
						break;
					default:
						break;
					}
					voiceRecordView.setPromptIcon(resId);
				}
				// At 60 seconds the stop is posted to the main looper, where the touch handlers
				// also call stopRecording. Later progress calls post again, but stopRecording's
				// flags make those repeats do nothing.
				if (seconds >= 60) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Logger.log("stop from callback");
							if (audioTouchY < cancelThresholdY)
								stopRecording(false);
							else if (!isAudioRecordStopped()){
								stopRecording(true);
								Map<String, String> params = new HashMap<String, String>();
								params.put("withMethod", "auto");
								// The withMethod value auto separates this limit stop from the
								// manual one taken in the ACTION_MOVE path.
								FlurryReporter.logEvent("Send_AudioMessage_With_MaxLength", params);
							}
						}
					});
				}
			}
			
			@Override
			public void onFinished(long milliseconds) {}
			
			@Override
			public void onPositionProgress(long milliseconds, float fraction) {}
			
			@Override
			public void onStarted(long positionMilliseconds) {}
		};
	}
	
	private void initViews() {
		this.messageEditText = (EditText)findViewById(R.id.edit_sendmsg);
		this.sendButton = (TextView)findViewById(R.id.tv_sendbutton);
		this.emoticonButton = (ImageView) findViewById(R.id.tv_emoticonbutton);
		this.switchToTextButton = (TextView)findViewById(R.id.tv_switchtotext);
		this.switchToVoiceButton = (TextView)findViewById(R.id.tv_switchtovoice);
		this.audioHoldButton = (TextView)findViewById(R.id.tv_audio_hold);
		// The hold button label is set to 12dip for German and 16dip for all other languages.
		if (TextUtils.equals(Locale.getDefault().getLanguage(), "de"))
			this.audioHoldButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		else
			this.audioHoldButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		this.menuChooseImage = (ImageView) findViewById(R.id.iv_chat_menu_choose);
		this.inputLayout = findViewById(R.id.layout_chat_input);
		this.inputBottomFrame = (ImageView) findViewById(R.id.iv_inputbottomframe);
	}
	
	
	private void setupListeners() {
		if(maxTextLength > 0){
			messageEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxTextLength)});
		}
		
		messageEditText.addTextChangedListener(new TextWatcher() {
			// A snapshot taken in beforeTextChanged, so onTextChanged can look up the character
			// that was just deleted.
			private String previousText;
			
			@Override
			public void afterTextChanged(Editable s) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Logger.log("TextView", "beforeTextChanged - " + s + " start:" + start + " count:" + count + " after:" + after);
				previousText = new StringBuilder(s).toString();
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Logger.log("TextView", "onTextChanged - " + s + " start:" + start + " count:" + count + " before:" + before);
				if (before == 1 && count == 0) { // 删除
					// start is the position of the deleted character in the old text. For
					// "hi[smile]" with the ']' at index 8 deleted, lastIndexOf finds '[' at 2 and
					// the name is "smile". If that is a known emoticon, the text becomes "hi" and
					// the cursor moves to 2.
					if (previousText.charAt(start) == ']') {
						int leftSquareBrackets = previousText.lastIndexOf('[', start);
						if (leftSquareBrackets >= 0) {
							String emoticonName = previousText.substring(leftSquareBrackets + 1, start);
							if (EmoticonParser.isEmoticonName(emoticonName)) {
								String newText = previousText.substring(0, leftSquareBrackets);
								// Any text after the removed tag is kept.
								if (start + 1 < previousText.length())
									newText += previousText.substring(start + 1);
								// setText fires both watchers again, so the second watcher still
								// refreshes the send button and frame margin for the shortened
								// text.
								messageEditText.setText(newText);
								messageEditText.setSelection(leftSquareBrackets);
							}
						}
					}
				}
			}
		});
		
		// Runs after every edit, including programmatic ones. The frame margin is 5dp when the
		// text wraps past one line and 1dp otherwise, and the layout params are reset only when
		// the margin actually changes.
		messageEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				dismissMenu();
				chatHost.dismissMultimediaTip();
				updateSendButton();
				MarginLayoutParams lp = (MarginLayoutParams) inputBottomFrame.getLayoutParams();
				int dpOfFrame = messageEditText.getLineCount() > 1 ? 5 : 1;
				int bottomMargin = PanelActivity.dpToPx(dpOfFrame);
				if (lp.bottomMargin != bottomMargin) {
					lp.bottomMargin = bottomMargin;
					inputBottomFrame.setLayoutParams(lp);
				}
			}
		});
		
		messageEditText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissMenu();
			}
		});
		
		messageEditText.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismissMenu();
				chatHost.hideEmoticonKeyboard(true);
				// Returning false lets the EditText still handle the touch itself.
				return false;
			}
		});
		
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable input = messageEditText.getText();
				String messageOriginalText = AppUtils.trimTrailing(input.toString());
				// If nothing remains after trimming trailing whitespace, nothing is sent and the
				// input is left unchanged.
				if (messageOriginalText.length() > 0){
					// Clearing the input fires the text watchers, which switch the send button
					// back to its empty-input state.
					input.clear();
					FlurryReporter.endEvent("Send_TextMessage");
					ChatMessageSender.sendMessage(createTextMessage(messageOriginalText));
				}
			}
		});
		
		switchToTextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Map<String, String> eventParam = new HashMap<String, String>();
				eventParam.put("direction", "audio-text");
				FlurryReporter.logEvent("Audio_Text_SwitchButton_Clicked", eventParam);
				dismissMenu();
				switchToTextButton.setVisibility(View.INVISIBLE);
				audioHoldButton.setVisibility(View.GONE);
				inputLayout.setVisibility(View.VISIBLE);
				updateSendButton();
				showKeyboard();
			}
		});
		
		switchToVoiceButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Map<String, String> eventParam = new HashMap<String, String>();
				eventParam.put("direction", "text-audio");
				FlurryReporter.logEvent("Audio_Text_SwitchButton_Clicked", eventParam);
				switchToAudioMode();
			}
		});
		
		menuChooseImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu button works as a toggle: if a menu is open it closes it, otherwise it
				// opens one.
				if (chatMenuPopup != null){
					dismissMenu();
				} else {
					Map<String, String> values = new HashMap<String, String>();
					String statusValue = multimediaEnabled? "multimedia_enabled" : "multimedia_notEnabled";
					values.put("status", statusValue);
					FlurryReporter.logEvent("ChatView_Menu_Clicked", values);
					
					showMenu();
				}
			}
		});
		
		emoticonButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle is skipped when CommonUtils.isRapidCall reports a repeated call.
				if (CommonUtils.isRapidCall())
					return;
				chatHost.toggleEmoticonKeyboard();
			}
		});
		// The emoticon button starts in its inactive state.
		setEmoticonButtonState(false);
		
		audioHoldButton.setOnTouchListener(new OnTouchListener() {
			// True when the cancel tip was shown during the current press. The first slide into
			// the cancel zone runs the tip's pending actions and stores CancelVoiceTipShown, so
			// the tip keeps appearing only until the user has once slid into the zone.
			private boolean cancelTipPending = false;
			private void finishCancelTip() {
				if (cancelTipPending) {
					voiceRecordView.runPendingActions();
					AccountManager.getDevicePreferences().edit().putBoolean("CancelVoiceTipShown", true).commit();;
					cancelTipPending = false;
				}
			}
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Set from every press so a previous gesture's position is not reused.
					audioTouchY = event.getRawY();
					// The stopped flag is cleared before starting, because stopRecording acts only
					// while the flag is false.
					setAudioRecordStop(false);
					startRecording();
					voiceRecordView.setTimeText("0.0\"");
					if (!AccountManager.getDevicePreferences().getBoolean("CancelVoiceTipShown", false)) {
						cancelTipPending = true;
						voiceRecordView.showCancelTips();
					}
					break;
				case MotionEvent.ACTION_UP:
					// This time is recorded on every release, even when nothing was recording, so
					// a quick second press is ignored.
					lastAudioStopTime = System.currentTimeMillis();
					if (isAudioRecording()) {
						// Releasing inside the cancel zone discards the recording, and releasing
						// anywhere else sends it.
						if (event.getRawY() < cancelThresholdY)
							stopRecording(false);
						else
							stopRecording(true);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					audioTouchY = event.getRawY();
					// The 60 second limit is checked on moves as well as in the progress callback.
					// Here the analytics method is manual.
					float currentTime = VoiceMessageManager.getInstance().getRecordedSeconds();
					if (audioTouchY < cancelThresholdY) {
						notInCancelZone = false;
						voiceRecordView.setPromptIcon(R.drawable.chat_voice_delete);
						finishCancelTip();
					}
					else
						notInCancelZone = true;
					if (currentTime >= 60) {
						Logger.log("stop from action move");
						if (audioTouchY < cancelThresholdY)
							stopRecording(false);
						else if (!isAudioRecordStopped()){
							stopRecording(true);
							Map<String, String> params = new HashMap<String, String>();
							params.put("withMethod", "manual");
							FlurryReporter.logEvent("Send_AudioMessage_With_MaxLength", params);
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					lastAudioStopTime = System.currentTimeMillis();
					if (isAudioRecording())
						stopRecording(false);
					break;
				default:
					break;
				}
				return false;
			}
		});
	}
	
	/**
	 * Nothing happens if a menu already exists. The destroy override restores the closed menu icon
	 * and clears chatMenuPopup, so the next tap builds a new menu. The camera, photo and audio
	 * buttons are enabled only when multimediaEnabled is true, and the disable tip is shown
	 * otherwise.
	 */
	final void showMenu() {
		if (chatMenuPopup == null) {
			chatMenuPopup = new ClosableDialog(getContext(), R.layout.chat_control_menu) {
				@Override
				protected void destroy() {
					setMultimediaChooseImage(false);
					chatMenuPopup = null;
					super.destroy();
				}
			};
			chatMenuPopup.bindCloseListener();
			chatMenuPopup.setDismissState(DismissState.DISMISS);
			chatHost.addSubPanel(chatMenuPopup, chatHost.contentLayout);
			
			View rootView = chatMenuPopup.getRootView();
			View cameraButton = rootView.findViewById(R.id.iv_chat_menu_camera);
			View photoButton = rootView.findViewById(R.id.iv_chat_menu_photo);
			View audioButton = rootView.findViewById(R.id.iv_chat_menu_audio);
			View multimediaDisableTip = rootView.findViewById(R.id.tv_multimedia_disable);
			cameraButton.setEnabled(multimediaEnabled);
			photoButton.setEnabled(multimediaEnabled);
			audioButton.setEnabled(multimediaEnabled);
			multimediaDisableTip.setVisibility(multimediaEnabled ? View.GONE : View.VISIBLE);
			
			View layoutMenu = rootView.findViewById(R.id.layout_chat_menu);
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) layoutMenu.getLayoutParams();
			// The menu's bottom margin is the bar's height minus 2dp, so the menu overlaps the bar
			// by 2dp. For example, a 50dp bar gives a 48dp margin.
			rlp.bottomMargin = getHeight() - PanelActivity.dpToPx(2);
			layoutMenu.setLayoutParams(rlp);
			
			setMultimediaChooseImage(true);
			cameraButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FlurryReporter.endEvent("ChatView_Menu_Camera_Clicked");
					String savePath = ImageUtils.getImageDirectory();
					Intent imageIntent = new Intent("android.media.action.IMAGE_CAPTURE");
					// The file name comes from the server time. The matching file Uri is passed as
					// EXTRA_OUTPUT so the camera writes the picture to that path.
					takePicturePath = savePath + File.separator + AccountManager.getServerTime() + ".jpg";
					Logger.log("takePicturePath=" + takePicturePath);
					Uri imageUri = Uri.fromFile(new File(takePicturePath));
					imageIntent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
					imageIntent.putExtra(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					
					chatHost.getHost().startActivityForResult(imageIntent, 0);
					// This is a one-shot observer: it unregisters itself first, then reads the
					// result code from index 1 of the payload list. Both the camera and photo
					// buttons register under the same key for chatHost.
					MainApplication.eventBus.register(chatHost, "HSIM_ACTIVITY_RESULT", new Observer() {
		
						@Override
						public void update(Observable observable, Object payload) {
							MainApplication.eventBus.unregister(chatHost, "HSIM_ACTIVITY_RESULT");
							int result = (Integer) ((ArrayList) payload).get(1);
							if (result == Activity.RESULT_OK) {
								if (takePicturePath != null && takePicturePath.length() > 0){
									fixImageOrientation(takePicturePath);
									String thumbnail = null;
									// A thumbnail is made only for images that are not small,
									// while the original path is always requested. The message is
									// sent if either path was produced.
									if (!ImageUtils.isSmallImageFile(takePicturePath))
										thumbnail = ImageUtils.getThumbnailImagePath(takePicturePath, true);
									String original = ImageUtils.getOriginalImagePath(takePicturePath, true);
									
									if (original != null || thumbnail != null) {
										Logger.log("uploadMultiMediaFile start");
										ChatMessage imageMessage = createImageMessage(thumbnail, original);
										ChatConnectionManager.getInstance().sendMessage(imageMessage);
									}
								}
							}
						}
					});
					
					// The image cache is cleared before the camera activity takes over.
					ImageLoader.clearCache();
					System.gc();
					dismissMenu();
					hideKeyboard();
				}
			});
			
			photoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FlurryReporter.endEvent("ChatView_Menu_PhotoLib_Clicked");
					Intent choosePhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
					choosePhotoIntent.addCategory(Intent.CATEGORY_OPENABLE);
					choosePhotoIntent.setType("image/*");
					chatHost.getHost().startActivityForResult(choosePhotoIntent, 0);
					MainApplication.eventBus.register(chatHost, "HSIM_ACTIVITY_RESULT", new Observer() {
						@Override
						public void update(Observable observable, Object payload) {
							MainApplication.eventBus.unregister(chatHost, "HSIM_ACTIVITY_RESULT");
							int result = (Integer) ((ArrayList) payload).get(1);
							if (result == Activity.RESULT_OK) {
								// For the picker, index 2 of the payload holds the returned
								// Intent, and its data Uri points to the chosen image.
								Intent data = (Intent) ((ArrayList) payload).get(2);
								if (data != null) {
									FlurryReporter.endEvent("ChatView_PhotoLibPreview_Actions");
									Uri uri = data.getData();
									if (uri != null) {
										// Uris from this gallery provider authority are rewritten
										// to the other authority before the image is read.
										if (uri.toString().startsWith("content://com.android.gallery3d.provider"))
										{
		                                    uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
		                                }
										
										String thumbnail = null;
										if (!ImageUtils.isSmallImageUri(uri))
											thumbnail = ImageUtils.savePickedImage(uri, true);
										String original = ImageUtils.savePickedImage(uri, false);
										if (thumbnail != null || original != null){
											ChatMessage imageMessage = createImageMessage(thumbnail, original);
											ChatConnectionManager.getInstance().sendMessage(imageMessage);
										}
									}
								}
							}
						}
					});
					dismissMenu();
					hideKeyboard();
				}
			});
			
			audioButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FlurryReporter.endEvent("ChatView_Menu_Audio_Clicked");
					switchToAudioMode();
				}
			});
		}
	}
	
	/**
	 * Hides the keyboard and emoticon panel, swaps the text input for the hold button, and shows
	 * the switch-to-text button in place of the switch-to-voice button.
	 */
	final void switchToAudioMode() {
		hideKeyboard();
		chatHost.hideEmoticonKeyboard(false);
		inputLayout.setVisibility(View.GONE);
		audioHoldButton.setVisibility(View.VISIBLE);
		dismissMenu();
		switchToTextButton.setVisibility(View.VISIBLE);
		switchToVoiceButton.setVisibility(View.INVISIBLE);
	}
	
	final void startRecording() {
		// A press within 400 ms of the last release leaves audioRecording false, so the following
		// moves, release and stopRecording do nothing. For example, a release at t followed by a
		// press at t+300 ms is ignored.
		if (isRecentlyStopped()) {
			setAudioRecording(false);
		} else {
			// The host activity is cast to MainActivity so the record prompt can be added as a
			// sub-panel of its main tabs.
			MainTabsController mainTabsController = ((MainActivity) chatHost.getHost()).getMainTabs();
			voiceRecordView = new RecordPromptView(getContext());
			mainTabsController.addSubPanel(voiceRecordView);
			setAudioRecording(true);
			if(cancelThresholdY <= 0){
				int[] xy = new int[2];
				audioHoldButton.getLocationInWindow(xy);
				cancelThresholdY = xy[1];
			}
			// The file is named from the server time, the account id and an _l suffix, and is
			// placed in the image directory.
			String currentTime = String.valueOf(AccountManager.getServerTime()) + "_" + AccountManager.getInstagramId() + "_l";
			String savePath = ImageUtils.getImageDirectory() + File.separator + currentTime;
			VoiceMessageManager.getInstance().startRecording(savePath, getAudioCallback());
		}
	}
	
	private boolean isRecentlyStopped() {
		return System.currentTimeMillis() - lastAudioStopTime < 400;
	}
	
	/**
	 * The popup fades from full alpha to 0 over 500 and dismisses itself when the animation
	 * finishes.
	 */
	private void showVoiceTooShort() {
		final MainTabsController mainTabsController = ((MainActivity) getContext()).getMainTabs();
		final ClosableDialog tooShortPopup = new ClosableDialog(getContext(), R.layout.chat_voice_tooshort);
		mainTabsController.addSubPanel(tooShortPopup);
		ViewAnimator animator = new ViewAnimator(tooShortPopup.getRootView(), 500);
		animator.setAlphaRange(1.0f, 0);
		animator.setListener(new FinishListener() {
			@Override
			public void onFinished(boolean canceled) {
				tooShortPopup.dismiss();
			}
		});
		tooShortPopup.addViewHandler(animator);
	}
	
	private void sendAudioMessage() {
		String path = VoiceMessageManager.getInstance().getFilePath();
		float time = VoiceMessageManager.getInstance().getRecordedSeconds();
		ArrayList<Map> fileInfoList = new ArrayList<Map>();
		Map voiceInfo = new HashMap();
		voiceInfo.put("RemoteURL", null);
		voiceInfo.put("LocalPath", path);
		// For audio, FileSize holds the recorded duration in seconds rather than image dimensions.
		voiceInfo.put("FileSize", time);
		fileInfoList.add(voiceInfo);
		ChatMessage msg = new ChatMessage(peerId, "", true, true, "Audio", fileInfoList);
		msg.setStatus(1);
		msg.save();
		
		// The message is registered under its file path, which is the key the recorder callback's
		// onTextReceived uses to find and send it.
		ChatConnectionManager.getInstance().addMessage(path, msg);
		chatHost.onMessageReceived(msg);
	}

	
	final boolean isAudioRecordStopped() {
		return audioRecordStopped;
	}
	
	final void setAudioRecordStop(boolean mAudioRecordStopped) {
		this.audioRecordStopped = mAudioRecordStopped;
	}
	
	private void setAudioRecording(boolean mAudioRecording) {
		this.audioRecording = mAudioRecording;
	}
	
	/**
	 * Picks one of four menu icons based on whether the menu is open and whether multimedia is
	 * enabled.
	 */
	final void setMultimediaChooseImage(boolean open) {
		if (open) {
			if (multimediaEnabled){
				menuChooseImage.setImageResource(R.drawable.selector_chat_menu_open);
			}else {
				menuChooseImage.setImageResource(R.drawable.selector_chat_menu_multimedia_unable_open);
			}
		}else {
			if (multimediaEnabled) {
				menuChooseImage.setImageResource(R.drawable.selector_chat_menu);
			}else {
				menuChooseImage.setImageResource(R.drawable.selector_chat_menu_multimedia_unable);
			}
		}
	}
	
	/**
	 * Must be called before the user interacts with the bar. multimediaEnabled comes from whether
	 * UserDatabase has the peer authorized.
	 */
	public void bindChat(ChatPage host, String peerId) {
		chatHost = host;
		this.peerId = peerId;
		this.multimediaEnabled = UserDatabase.getInstance().isAuthorized(this.peerId);
		updateSendButton();
		setMultimediaChooseImage(false);
	}

	public void setEmoticonMode(EmoticonType emoticonMode) {
		this.emoticonMode = emoticonMode;;
		// Sticker mode greys the input frame and takes focus away from the text field. Every other
		// mode restores the normal frame and requests focus.
		if (emoticonMode == EmoticonType.STICKER) {
			inputBottomFrame.setBackgroundResource(R.drawable.message_input_grey);
			messageEditText.clearFocus();
		}
		else {
			inputBottomFrame.setBackgroundResource(R.drawable.message_input);
			messageEditText.requestFocus();
		}
	}
	
	public void insertText(String text) {
		Editable input = messageEditText.getText();
		// The whole string is inserted at the cursor only if it fits, and otherwise nothing is
		// inserted. For example, with a limit of 1024, 1020 characters plus a 7-character tag
		// gives 1027, so the tag is dropped.
		if (maxTextLength <= 0 || input.length() + text.length() <= maxTextLength)
			input.insert(messageEditText.getSelectionStart(), text);
	}

	public void stopRecording(boolean needSend) {
		// The two flags make this method act only once per recording, so repeated calls from the
		// touch handlers and the posted limit stop are harmless.
		if (isAudioRecording() && !isAudioRecordStopped()){
			setAudioRecording(false);
			setAudioRecordStop(true);
			notInCancelZone = true;
			Logger.log("audiotime", "stopRecord");
			VoiceMessageManager.getInstance().stopRecording();
			float recordedTime = VoiceMessageManager.getInstance().getRecordedSeconds();
			// A recording of 0.5 s or less is discarded even when sending was requested, and the
			// too-short popup is shown instead. A cancelled recording's length is rounded before
			// logging, so 2.6 s is logged as 3.
			if (!needSend || recordedTime <= 0.5) {
				VoiceMessageManager.getInstance().discard();
				if (needSend) {
					FlurryReporter.endEvent("Cancel_AudioMessage");
					showVoiceTooShort();
				}
				else {
					Map<String, String> params = new HashMap<String, String>();
					params.put("length", String.valueOf((int)(recordedTime + 0.5)));
					FlurryReporter.logEvent("Delete_AudioMessage", params);
				}
			}
			else {
				sendAudioMessage();
			}
			// The record prompt is dismissed whether the recording was sent or discarded.
			voiceRecordView.dismiss();
		}
	}

	boolean isMultimediaEnabled() {
		return multimediaEnabled;
	}
	
	void enableMultimedia() {
		multimediaEnabled = true;
		// Sets the closed-menu icon for the multimedia-enabled state.
		menuChooseImage.setImageResource(R.drawable.selector_chat_menu);
		updateSendButton();
	}

	void dismissMenu() {
		if (chatMenuPopup != null){
			chatMenuPopup.dismiss();
			chatMenuPopup = null;
		}
	}

	void showKeyboard() {
		AppUtils.showKeyboard(chatHost.getHost(), messageEditText);
	}

	public void hideKeyboard() {
		AppUtils.hideKeyboard(chatHost.getHost(), messageEditText);
	}
	
	/**
	 * If text is selected, the selection is removed. With a plain cursor, the character before it
	 * is removed, or the whole tag when it ends an emoticon. At position 0 nothing happens. For
	 * "a[smile]" with the cursor at 8, '[' is found at 1, the key is "smile", and the text becomes
	 * "a".
	 */
	public void deleteLastChar() {
		String text = messageEditText.getText().toString();
		int selectionStart = messageEditText.getSelectionStart();
		int selectionEnd = messageEditText.getSelectionEnd();

		if(selectionStart == selectionEnd){
			if(selectionStart <= 0)
				return;
			else {
				if (text.charAt(selectionStart - 1) == ']') {
					int leftPos = text.lastIndexOf('[', selectionStart - 1);
					if (leftPos >= 0) {
						String emoticonKey = text.substring(leftPos + 1, selectionStart - 1);
						if (EmoticonParser.isEmoticonName(emoticonKey)) {
							selectionEnd = selectionStart;
							selectionStart = leftPos;
						} else
						{
							// The assignment takes the old cursor value as the end and then moves
							// the start back by one, so exactly one character is removed.
							selectionEnd = selectionStart--;
						}
					} else
					{
						selectionEnd = selectionStart--;
					}
				} else
				{
					selectionEnd = selectionStart--;
				}
			}
		}
		String newText = text.substring(0, selectionStart) + text.substring(selectionEnd);
		messageEditText.setText(newText);
		messageEditText.setSelection(selectionStart);
	}

	void clearInputFocus() {
		messageEditText.clearFocus();
	}

	void updateSendButton() {
		String messageContent = messageEditText.getText().toString();
		int lastVisibleCharIndex = messageContent.length() - 1;

		// Walks back past characters at or below 0x20, which are spaces and control characters.
		// Text made only of these counts as empty.
		while (lastVisibleCharIndex >= 0) {
			if (((int) messageContent.charAt(lastVisibleCharIndex)) <= 0x20) {
				lastVisibleCharIndex--;
			} else {
				break;
			}
		}

		if (lastVisibleCharIndex < 0) {
			// For empty input, chats with multimedia show the switch-to-voice button, while the
			// others show a disabled send button.
			if (multimediaEnabled) {
				switchToVoiceButton.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.INVISIBLE);
			}else {
				switchToVoiceButton.setVisibility(View.INVISIBLE);
				sendButton.setVisibility(View.VISIBLE);
				sendButton.setClickable(false);
				sendButton.setTextAppearance(getContext(), R.style.button_chat_send_disable_text);
			}
		} else {
			switchToVoiceButton.setVisibility(View.INVISIBLE);
			sendButton.setVisibility(View.VISIBLE);
			sendButton.setClickable(true);
			sendButton.setTextAppearance(getContext(), R.style.button_chat_send_text);
		}
	}
	
	public boolean isAudioRecording(){
		return audioRecording;
	}
	
	public void setEmoticonButtonState(boolean isActive) {
		// The active state reapplies the current emoticon mode's frame. The inactive state resets
		// the frame but leaves the focus unchanged.
		if (isActive) {
			emoticonButton.setImageResource(R.drawable.keyboard_emoticon_pressed);
			setEmoticonMode(emoticonMode);
		}
		else {
			emoticonButton.setImageResource(R.drawable.keyboard_emoticon);
			inputBottomFrame.setBackgroundResource(R.drawable.message_input);
		}
	}
}
