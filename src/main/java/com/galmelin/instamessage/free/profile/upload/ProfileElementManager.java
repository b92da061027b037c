/*
 * Singleton that keeps at most one element per ElementType. It mirrors them as a JSON array in the
 * login preferences and hands each type to its own ElementUploader. Event-bus observers tie it to
 * the session: logout cancels both uploaders and empties the map, LOGIN_ENV_FINISHED reloads from
 * preferences, and LOGIN_USER_PROFILE_FINISHED dispatches every stored element. New uploads come
 * in through submitElement. applyToProfileInfo lays pending remote URLs over a fetched profile.
 */
package com.galmelin.instamessage.free.profile.upload;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.UserProfile;
import com.eltevia.events.MainApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileElementManager {
	/**
	 * Created eagerly, so the constructor's preference reads and event registrations run when the
	 * class is first used.
	 */
	private static final ProfileElementManager instance = new ProfileElementManager();

	final private String storageKey = "PROFILE_UPLOAD_ELEMENT_LIST";
	final private String elementsKey = "Elements";
	// 存储数据
	HashMap elements;
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;

	// 上传logic
	ElementUploader audioUploader;
	/**
	 * With one uploader per type, a cover and an audio upload can be in flight at the same time,
	 * since each uploader holds one transfer per stage.
	 */
	ElementUploader coverUploader;

	public static ProfileElementManager getInstance() {
		return instance;
	}

	public ProfileElementManager() {
		preferences = AccountManager.getLoginPreferences();
		preferencesEditor = preferences.edit();
		elements = new HashMap();

		audioUploader = new ElementUploader();
		coverUploader = new ElementUploader();

		if (AccountManager.isLoggedIn()) {
			// Only a logged-in session has stored elements to load; otherwise the
			// LOGIN_ENV_FINISHED observer loads them later.
			loadFromPreferences();
		}
		MainApplication.eventBus.register(this, "USER_WILL_LOGOUT", new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				audioUploader.cancel();
				coverUploader.cancel();
				// Only memory is cleared; the stored preference entry remains.
				elements.clear();
			}
		});
		MainApplication.eventBus.register(this, "LOGIN_ENV_FINISHED", new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				loadFromPreferences();
			}
		});
		MainApplication.eventBus.register(this, "LOGIN_USER_PROFILE_FINISHED", new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				dispatchUploads();
			}
		});
	}

	final void dispatchUploads() {
		for (Map.Entry<ElementType, ProfileElement> e : (Set<Map.Entry<ElementType, ProfileElement>>) elements
				.entrySet()) {
			ProfileElement element = e.getValue();
			// process skips elements at SUCCEED, so finished entries reach it without starting any
			// work.
			switch (element.elementType) {
			case COVER_IMAGE:
				coverUploader.process(element);
				break;
			case AUDIO_SIGN:
				audioUploader.process(element);
				break;
			}
		}

	}

	/**
	 * Loading merges into the map rather than replacing it: a stored element overwrites the entry
	 * of its type, and other entries stay. Unparseable JSON, a missing array and unreadable
	 * entries are skipped.
	 */
	final void loadFromPreferences() {
		String json = preferences.getString(storageKey, "");
		if (!TextUtils.isEmpty(json)) {
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(json);
			} catch (Exception e) {
			}
			if (jsonObj != null) {
				JSONArray eleArray = null;
				try {
					eleArray = jsonObj.getJSONArray(elementsKey);
				} catch (Exception e) {
				}
				if (null != eleArray && eleArray.length() != 0) {
					for (int i = 0; i < eleArray.length(); i++) {
						JSONObject jObj = null;
						ElementType type = null;
						try {
							jObj = eleArray.getJSONObject(i);
						} catch (Exception e) {
							continue;
						}
						try {
							type = ElementType.fromName(jObj.getString("elementType"));
						} catch (Exception e) {
						}
						try {
							ProfileElement element = null;
							if (type == ElementType.AUDIO_SIGN) {
								AudioSignElement s3Element = new AudioSignElement();
								element = s3Element;
								s3Element.fromJson(jObj);
							} else if (type == ElementType.COVER_IMAGE) {
								CoverImageElement s3Element = new CoverImageElement();
								element = s3Element;
								s3Element.fromJson(jObj);
							}
							// An entry whose type is not recognised is dropped.
							if (element != null) {
								elements.put(element.elementType, element);
							}
						} catch (Exception ex) {
						}
					}
				}
			}
		}
	}

	private void saveToPreferences() {
		Iterator iter = elements.entrySet().iterator();
		int i = 0;
		JSONObject jObj = new JSONObject();
		JSONArray eleArray = new JSONArray();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			ProfileElement element = (ProfileElement) entry.getValue();
			try {
				eleArray.put(i++, element.toJson());
			} catch (Exception ex) {
			}
		}
		// An empty map writes nothing, so any list already in preferences remains.
		if (i > 0) {
			try {
				jObj.put(elementsKey, eleArray);
			} catch (Exception ex) {
			}

			preferencesEditor.putString(storageKey, jObj.toString());
			preferencesEditor.commit();
		}
	}

	public UserProfile applyToProfileInfo(UserProfile profileInfo) {
		if (profileInfo == null) {
			return null;
		}
		ProfileElement pendingElement = null;
		// getElement returns only pending elements, so finished uploads leave the profile's own
		// values unchanged.
		pendingElement = getInstance().getElement(ElementType.AUDIO_SIGN);
		if (pendingElement != null) {
			AudioSignElement element = (AudioSignElement) pendingElement;
			profileInfo.audioSignatureUrl = element.remoteUrl;
			profileInfo.audioLength = element.audioLength;
		}
		pendingElement = getInstance().getElement(ElementType.COVER_IMAGE);
		if (pendingElement != null) {
			CoverImageElement element = (CoverImageElement) pendingElement;
			profileInfo.attributes.cover = element.remoteUrl;
		}
		return profileInfo;
	}

	public ProfileElement getElement(ElementType elementType) {
		ProfileElement element = (ProfileElement) elements.get(elementType);
		if (element == null) {
			switch (elementType) {
			case COVER_IMAGE:
				// An absent type gets a temporary SUCCEED element, so the result is null; nothing
				// is added to the map.
				element = new CoverImageElement("", UploadStatus.SUCCEED, Long.valueOf(0));
				break;
			case AUDIO_SIGN:
				element = new AudioSignElement("", UploadStatus.SUCCEED, Long.valueOf(0), 0.0f);
				break;
			}
		}
		return element.getPendingOrNull();
	}

	public void submitElement(ProfileElement s3Element) {
		storeElement(s3Element);
		// This manager's own observer for this event dispatches every stored element, this one
		// included, alongside the direct process call below.
		MainApplication.eventBus.postWithData("LOGIN_USER_PROFILE_FINISHED", null);
		switch (s3Element.elementType) {
		case COVER_IMAGE:
			coverUploader.process(s3Element);
			break;
		case AUDIO_SIGN:
			audioUploader.process(s3Element);
			break;
		}
	}

	public void clearElement(ElementType elementType, String remoteUrl) {
		if (!TextUtils.isEmpty(remoteUrl)) {
			// The remote URL resolves to the matching file name in the user's folder, so the local
			// copy is deleted too.
			String localPath = ProfileElement.resolveLocalPath(remoteUrl, AccountManager.getInstagramId());
			if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
				new File(localPath).delete();
			}
		}

		for (Map.Entry<ElementType, ProfileElement> e : (Set<Map.Entry<ElementType, ProfileElement>>) elements
				.entrySet()) {
			ProfileElement element = e.getValue();
			// Elements are keyed by type, so at most one element matches.
			if (element.elementType == elementType) {
				element.discardPendingUpload();
			}
		}
	}

	protected void storeElement(ProfileElement s3Element) {
		if (s3Element == null) {
			return;
		}
		// Reloading first means the comparison below uses what is saved, not only what is in
		// memory.
		loadFromPreferences();
		ProfileElement element = (ProfileElement) elements.get(s3Element.elementType);
		// An older element never replaces a newer one. With stored timestamp 200, an incoming 100
		// is ignored; an incoming 300 deletes the file of the 200 element and replaces it. An
		// equal timestamp replaces the element without deleting any file.
		if (element != null && element.timeStamp > s3Element.timeStamp) {
			return;
		} else {
			try {
				if (element != null && element.timeStamp < s3Element.timeStamp) {
					if (new File(element.localPath).exists()) {
						new File(element.localPath).delete();
					}
				}
			} catch (Exception e) {
			}
		}
		elements.put(s3Element.elementType, s3Element);
		saveToPreferences();
	}

}
