/*
 * Profile element for a recorded audio signature. It adds the clip length to the common element
 * state. JSON persistence stores that length as a string under "audio_length", and the attribute
 * map sent to the server carries it next to the remote URL. Once the server accepts the update,
 * applyToProfile copies the URL and the length into the saved user profile.
 */
package com.galmelin.instamessage.free.profile.upload;

import java.util.HashMap;

import org.json.JSONObject;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.UserProfile;

public class AudioSignElement extends ProfileElement {

	public float audioLength = 0;

	public AudioSignElement() {
	}

	public AudioSignElement(String audioFilePath, UploadStatus uploadStatus, Long timestamp, float length) {
		super(ElementType.AUDIO_SIGN, audioFilePath, uploadStatus, timestamp);
		audioLength = length;
	}

	@Override
	public ProfileElement fromJson(JSONObject json) {
		super.fromJson(json);
		try {
			// A missing or non-numeric "audio_length" leaves audioLength at its previous value (0
			// for a fresh instance), and the load still succeeds.
			audioLength = Float.parseFloat(json.getString("audio_length"));
		} catch (Exception ex) {
		}
		return this;
	}

	@Override
	protected HashMap toMap() {
		HashMap map = new HashMap();
		map.put("audio_signature_url", remoteUrl);
		map.put("audio_length", String.valueOf(audioLength));
		return map;
	}

	@Override
	protected String getFileName() {
		return "IF_" + timeStamp;
	}

	@Override
	protected void applyToProfile() {
		// This status change is made only in memory; ElementUploader stores the element after this
		// call returns.
		uploadStatus = UploadStatus.SUCCEED;
		UserProfile profile = AccountManager.getProfile();
		profile.audioSignatureUrl = remoteUrl;
		profile.audioLength = audioLength;
		AccountManager.saveProfile(profile);
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		try {
			json.put("audio_length", String.valueOf(audioLength));
		} catch (Exception e) {
		}

		return json;
	}

}
