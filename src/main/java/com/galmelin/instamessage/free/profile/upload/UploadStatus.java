/*
 * Upload stages in order, each with the integer code used when an element is saved as JSON.
 */
package com.galmelin.instamessage.free.profile.upload;

public enum UploadStatus {
	NEED_UPLOAD_TO_S3(0),
	NEED_UPDATE_TO_IHS(1),
	SUCCEED(2);

	public int code;

	UploadStatus(int code) {
		this.code = code;
	}

	public static UploadStatus fromCode(int code) {
		for (UploadStatus d : UploadStatus.values()) {
			if (d.code == code) {
				return d;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// The code is returned as text, so NEED_UPDATE_TO_IHS prints as "1".
		return String.valueOf(this.code);
	}
}
