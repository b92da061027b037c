/*
 * Kinds of uploadable profile element, each tied to the remote folder its file is put into.
 */
package com.galmelin.instamessage.free.profile.upload;

import android.text.TextUtils;

public enum ElementType {
	COVER_IMAGE("profile"),
	AUDIO_SIGN("profile_audio");

	public String s3Folder;

	private ElementType(String s3Folder) {
		this.s3Folder = s3Folder;
	}

	public static ElementType fromName(String name) {
		for (ElementType d : ElementType.values()) {
			if (TextUtils.equals(d.toString(), name)) {
				return d;
			}
		}
		// An unknown or null name gives null.
		return null;
	}
}
