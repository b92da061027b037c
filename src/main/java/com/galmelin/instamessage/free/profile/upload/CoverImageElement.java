/*
 * Profile element for the cover image. It sends its remote URL under the "cover" key and, once the
 * server accepts it, writes that URL into the saved profile's cover attribute.
 */
package com.galmelin.instamessage.free.profile.upload;

import java.util.HashMap;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.UserProfile;

public class CoverImageElement extends ProfileElement {

	public CoverImageElement() {

	}

	public CoverImageElement(String photoFilePath, UploadStatus uploadStatus, Long timestamp) {
		super(ElementType.COVER_IMAGE, photoFilePath, uploadStatus, timestamp);
	}

	@Override
	protected HashMap toMap() {
		HashMap map = new HashMap();
		map.put("cover", remoteUrl);
		return map;
	}

	@Override
	protected String getFileName() {
		// The upload name is "IF_" followed by the timestamp, so timestamp 1700 gives "IF_1700".
		return "IF_" + timeStamp;
	}

	@Override
	protected void applyToProfile() {
		uploadStatus = UploadStatus.SUCCEED;
		UserProfile profile = AccountManager.getProfile();
		profile.attributes.cover = remoteUrl;
		AccountManager.saveProfile(profile);
	}

}
