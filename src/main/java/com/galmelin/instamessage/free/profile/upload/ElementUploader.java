/*
 * Moves one element through a two-stage upload. First the file goes to remote storage through
 * S3Connection. Then its remote URL is sent as profile attributes through
 * ApiRequests.updateAttributes. process picks the stage from uploadStatus, and a finished storage
 * upload chains straight into the attribute update. Each instance holds at most one storage
 * connection and one attribute request; each field is reset to null when its call finishes, which
 * lets the next call start.
 */
package com.galmelin.instamessage.free.profile.upload;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ZALLANEX.DataEngine.S3Connection;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.network.NetworkRequest;
import com.eltevia.network.RequestState;
import com.eltevia.network.ResponseListener;
import com.eltevia.util.CacheManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class ElementUploader {

	S3Connection s3Connection;
	NetworkRequest transferTask;

	public void process(final ProfileElement profileElement) {
		// An element at SUCCEED falls to the default branch and gets no work.
		switch (profileElement.uploadStatus) {
		case NEED_UPLOAD_TO_S3:
			uploadToS3(profileElement);
			break;
		case NEED_UPDATE_TO_IHS:
			updateToIhs(profileElement);
			break;
		default:
			return;
		}
	}

	private void uploadToS3(final ProfileElement profileElement) {
		// A new storage upload starts only while no connection is held, so a call made during a
		// running upload does nothing.
		if (s3Connection == null) {
			s3Connection = new S3Connection(new Handler());
			s3Connection.setOnConnFinishListener(new S3Connection.OnConnFinishListener() {
				@Override
				public void onConnFinish(String result) {
					Logger.log("onConnFinish:" + result);
					// onUploadSuccess records the returned URL and stores the element as
					// NEED_UPDATE_TO_IHS before the attribute update starts, so a restart resumes
					// at the second stage.
					profileElement.onUploadSuccess(result);
					updateToIhs(profileElement);

					FlurryReporter.logEvent("S3RequestSend_PUT", new HashMap());
					HashMap params = new HashMap();
					if (profileElement.elementType == ElementType.COVER_IMAGE) {
						FlurryReporter.logEvent("ProfileInfo_CoverImage_isAvailble", params);
					} else if (profileElement.elementType == ElementType.AUDIO_SIGN) {
						FlurryReporter.logEvent("ProfileInfo_AudioSign_isAvailble", params);
					}
					s3Connection = null;
				}
			});
			s3Connection.setOnConnFailListener(new S3Connection.OnConnFailListener() {
				@Override
				public void onConnFail(String failReason) {
					Logger.log("elementType:" + profileElement.elementType + "S3 Upload Failed " + failReason);
					// The stored status stays NEED_UPLOAD_TO_S3, so a later dispatch starts the
					// upload again.
					s3Connection = null;
				}
			});

			String newPath = buildLocalDestPath(profileElement);
			Logger.log("s3Element.fileLocalPath:" + profileElement.localPath);
			Logger.log("newPath:" + newPath);
			// With no local path there is no file to send; clearing the connection lets a later
			// call try again.
			if (TextUtils.isEmpty(newPath)) {
				s3Connection = null;
				return;
			}
			// The file is moved into the user's folder before upload. If the rename fails, the
			// element keeps its old path and the upload reads from there.
			if (profileElement.localPath.equals(newPath) == false) {
				boolean moveFlag = new File(profileElement.localPath).renameTo(new File(newPath));
				if (moveFlag) {
					profileElement.localPath = newPath;
				}
				Logger.log("moveFlag:" + moveFlag);
			}

			// Storing here persists any new path before the transfer begins.
			ProfileElementManager.getInstance().storeElement(profileElement);
			s3Connection.putObject(profileElement.elementType.s3Folder, AccountManager.getServerTime() / 1000L,
					profileElement.localPath, profileElement.getFileName(), AccountManager.getInstagramId());
		}
	}

	private String buildLocalDestPath(ProfileElement profileElement) {
		String newPath = "";
		if (TextUtils.isEmpty(profileElement.localPath)) {
			return newPath;
		}
		// The user's folder under the files dir, where ProfileElement looks for the own user's files.
		String folder = CacheManager.getFilesDirPath() + AccountManager.getInstagramId();
		File folderFile = new File(folder);
		if (folderFile.exists() == false) {
			folderFile.mkdir();
		}
		// The source's last separator and file name are kept, so ".../tmp/a.m4a" becomes the files
		// dir plus the user id plus "/a.m4a".
		newPath = folder + profileElement.localPath.substring(profileElement.localPath.lastIndexOf(File.separator));
		return newPath;
	}

	final void updateToIhs(final ProfileElement profileElement) {
		// A new request is built only when none exists or the last one has stopped running; it
		// sends the element's current attribute map.
		if (transferTask == null || transferTask.getState() != RequestState.Running) {
			transferTask = ApiRequests.updateAttributes(profileElement.toMap(), new ResponseListener() {
				private void notifyUploadFailed() {
					Logger.log("updateCoverToIhs failed: ");
					ElementUploadResult result = new ElementUploadResult();
					result.elementType = profileElement.elementType;
					result.success = false;
					MainApplication.eventBus.postWithData("LOGIN_USER_S3_FILE_UPLOADED", result);

					transferTask = null;
				}

				@Override
				public void onSuccess(Object response) {
					// A response that arrives but is not a success response counts as a failure,
					// and the status stays NEED_UPDATE_TO_IHS for a retry.
					if (ApiRequest.isSuccessResponse((JSONObject) response) == false) {
						notifyUploadFailed();
						return;
					}
					profileElement.applyToProfile();
					// applyToProfile sets SUCCEED only in memory; storing it keeps the next dispatch
					// from sending the same update again.
					ProfileElementManager.getInstance().storeElement(profileElement);

					// S3Connection is asked to list and delete objects in the element's folder,
					// and the new remote URL is passed along with the folder.
					S3Connection s3 = new S3Connection(new Handler(Looper.getMainLooper()));
					s3.listAndDeleteObjects(profileElement.elementType.s3Folder, AccountManager.getServerTime() / 1000L,
							profileElement.remoteUrl, AccountManager.getInstagramId());
					FlurryReporter.logEvent("S3RequestSend_LISTANDDELETE", new HashMap());
					ElementUploadResult result = new ElementUploadResult();
					result.elementType = profileElement.elementType;
					result.success = true;
					MainApplication.eventBus.postWithData("LOGIN_USER_S3_FILE_UPLOADED", result);

					transferTask = null;
				}

				@Override
				public void onFail(int errorCode, boolean requestExpired, String error) {
					notifyUploadFailed();
				}
			});
			transferTask.start();
		}
	}

	public void cancel() {
		// Both stages are cancelled if present; the fields themselves are left as they are.
		if (s3Connection != null) {
			s3Connection.cancel();
		}
		if (transferTask != null) {
			transferTask.cancel();
		}
	}

}
