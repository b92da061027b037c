/*
 * Common state of an uploadable profile element: type, upload status, local file path, remote URL
 * and timestamp. Subclasses supply the attribute map, the upload file name and how a success lands
 * in the user profile. The element round-trips through JSON for ProfileElementManager's preference
 * storage. Its status moves from NEED_UPLOAD_TO_S3 through NEED_UPDATE_TO_IHS to SUCCEED, and each
 * change is stored through the manager.
 */
package com.galmelin.instamessage.free.profile.upload;

import android.text.TextUtils;

import com.galmelin.instamessage.free.account.AccountManager;
import com.tormerio.util.Logger;
import com.eltevia.util.CacheManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class ProfileElement {

	public ElementType elementType;
	public UploadStatus uploadStatus = UploadStatus.SUCCEED;
	public String localPath = "";
	public String remoteUrl = "";
	public Long timeStamp = Long.MIN_VALUE;

	public ProfileElement() {
	}

	public ProfileElement(ElementType t, String localFilePath, UploadStatus uploadStatus, Long timestamp) {
		elementType = t;
		localPath = localFilePath;
		this.uploadStatus = uploadStatus;
		this.timeStamp = timestamp;
	}

	// 针对localPath进行处理，在用户自己的情况下，需要将远程url转换成本地路径
	public static String resolveLocalPath(String localPath, String instagramId) {
		String resolvedPath = "";
		if (TextUtils.isEmpty(localPath)) {
			resolvedPath = "";
		} else {
			String filename = null;
			if (!TextUtils.isEmpty(localPath)) {
				String[] words = localPath.split("/");
				// The file name is the last path segment without ".jpeg", so "a/b/abc.jpeg" gives
				// "abc".
				filename = words[words.length - 1].replace(".jpeg", "");
			}
			String selfInstagramId = AccountManager.getInstagramId();
			// The signed-in user's files sit in their own folder under the files dir, which is
			// created if it is missing; other users' files resolve through the cache.
			if (instagramId.equals(selfInstagramId)) {
				String userFolder = CacheManager.getFilesDirPath() + selfInstagramId + File.separator;
				File file = new File(userFolder);
				if (file.exists() == false) {
					file.mkdirs();
				}
				resolvedPath = userFolder + filename;
			} else {
				resolvedPath = CacheManager.getCachedFilePath(localPath);
			}
		}
		return resolvedPath;
	}

	public ProfileElement fromJson(JSONObject json) {
		if (json == null) {
			// Null input gives null instead of this.
			return null;
		}
		this.elementType = ElementType.fromName(json.optString("elementType"));
		this.localPath = json.optString("fileLocalPath", "");
		this.remoteUrl = json.optString("s3RemoteUrl", "");
		this.timeStamp = json.optLong("timeStamp");
		// Missing keys fall back to an empty path and URL, timestamp 0 and SUCCEED; an
		// unrecognised status code yields a null status.
		this.uploadStatus = UploadStatus.fromCode(json.optInt("uploadStatus", UploadStatus.SUCCEED.code));
		return this;
	}

	protected abstract HashMap toMap();

	protected void onUploadSuccess(String result) {
		try {
			JSONObject resulObj = new JSONObject(result);
			// If the response can't be parsed or has no "Result", remoteUrl keeps its old value,
			// but the status still advances.
			this.remoteUrl = resulObj.getString("Result");
		} catch (Exception ex) {
		}
		Logger.log("UploadToS3 success:" + elementType + " profileElement.s3RemoteUrl:" + remoteUrl);
		uploadStatus = UploadStatus.NEED_UPDATE_TO_IHS;
		ProfileElementManager.getInstance().storeElement(this);
	}

	// 由subclass提供filename, 上传时使用
	protected abstract String getFileName();

	// 上传成功, 应用于user profile, 之后进行清理
	protected abstract void applyToProfile();

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("elementType", elementType);
			json.put("uploadStatus", uploadStatus.code);
			json.put("fileLocalPath", localPath);
			json.put("s3RemoteUrl", remoteUrl);
			json.put("timeStamp", timeStamp);
		} catch (Exception ex) {
		}
		return json;
	}

	protected ProfileElement getPendingOrNull() {
		// Only unfinished elements count as pending.
		return uploadStatus == UploadStatus.SUCCEED ? null : this;
	}

	protected void discardPendingUpload() {
		// Deleting the local file and marking SUCCEED drops the pending work; the element is
		// stored either way.
		if (this.uploadStatus != UploadStatus.SUCCEED) {
			if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
				new File(localPath).delete();
			}
			this.uploadStatus = UploadStatus.SUCCEED;
		}
		ProfileElementManager.getInstance().storeElement(this);
	}

}
