/*
 * Holds one media item parsed from a JSON object with id, created_time, images, optional videos,
 * caption, likes and user_has_liked fields. parseJson is lenient. If id, a numeric created_time or
 * the images object is missing, it returns early and leaves the other fields as they were. Every
 * other field has its own fallback. The display URL fields keep the parsed URLs. When the
 * CNFirewall remote flag and AppUtils.logFacebookBlockState are both true, the working URLs are
 * replaced by ApiRequests.getMediaReport results. status starts as NOTDEAL and is set later by
 * MediaList.
 */
package com.galmelin.instamessage.free.photoview;

import android.text.TextUtils;

import org.json.JSONObject;

import com.galmelin.instamessage.free.account.DisplayState;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.media.AppUtils;

public class InstagramMedia {
	public String id;
	public String videoUrl;
	public String thumbnailUrl;
	public String imageUrl;
	public String lowResolutionUrl;
	public int likeCount;
	public long createdTime;
	public String caption;
	public boolean userHasLiked;
	public String displayThumbnailUrl;
	public String displayImageUrl;
	public String displayLowResolutionUrl;
	public DisplayState status = DisplayState.NOTDEAL;

	public InstagramMedia() {
		this.userHasLiked = false;
	}

	public InstagramMedia(JSONObject json) {
		this.userHasLiked = false;
		this.parseJson(json);
	}

	public void parseJson(JSONObject json) {
		JSONObject images;
		JSONObject videos;
		// Any failure here returns early. id may already be set at that point, while every later
		// field keeps its prior value.
		try {
			this.id = json.getString("id");
			this.createdTime = Long.parseLong(json.getString("created_time"));
			images = json.getJSONObject("images");
			videos = json.optJSONObject("videos");
		} catch (Throwable e) {
			return;
		}
		JSONObject standardResolution;
		// videoUrl stays null unless videos.standard_resolution exists, and hasVideo depends only
		// on it.
		if (videos != null) {
			standardResolution = videos.optJSONObject("standard_resolution");
			if (standardResolution != null)
				this.videoUrl = standardResolution.optString("url");
		}

		// Each image size accepts either an object with a url field or a plain string. If neither
		// shape is present, the URL is left as it was, which is null on a fresh object.
		try {
			this.thumbnailUrl = images.getJSONObject("thumbnail").getString("url");
		} catch (Throwable e) {
			try {
				this.thumbnailUrl = images.getString("thumbnail");
			} catch (Throwable e1) {
				// Ignore
			}
		}

		try {
			this.imageUrl = images.getJSONObject("standard_resolution").getString("url");
		} catch (Throwable e) {
			try {
				this.imageUrl = images.getString("standard_resolution");
			} catch (Throwable e1) {
				// Ignore
			}
		}

		try {
			this.lowResolutionUrl = images.getJSONObject("low_resolution").getString("url");
		} catch (Throwable e) {
			try {
				this.lowResolutionUrl = images.getString("low_resolution");
			} catch (Throwable e1) {
				// Ignore
			}
		}

		// A missing caption becomes an empty string, a missing likes count becomes 0, and a
		// missing user_has_liked becomes false.
		try {
			this.caption = json.getJSONObject("caption").getString("text");
		} catch (Throwable e) {
			this.caption = "";
		}

		try {
			this.likeCount = json.getJSONObject("likes").getInt("count");
		} catch (Throwable e) {
			this.likeCount = 0;
		}

		try {
			this.userHasLiked = json.getBoolean("user_has_liked");
		} catch (Throwable e) {
			this.userHasLiked = false;
		}

		// Copied before any rewriting, so the display fields hold the URLs exactly as parsed.
		this.displayThumbnailUrl = this.thumbnailUrl;
		this.displayImageUrl = this.imageUrl;
		this.displayLowResolutionUrl = this.lowResolutionUrl;
		// The flag defaults to true when remote config lacks it. Empty URLs are skipped, so
		// getMediaReport only receives non-empty ones.
		if (RemoteConfigReader.getBoolean("CNFirewall", true) && AppUtils.logFacebookBlockState()) {
			if (!TextUtils.isEmpty(this.thumbnailUrl))
				this.thumbnailUrl = ApiRequests.getMediaReport(this.id, this.thumbnailUrl);

			if (!TextUtils.isEmpty(this.imageUrl))
				this.imageUrl = ApiRequests.getMediaReport(this.id, this.imageUrl);

			if (!TextUtils.isEmpty(this.lowResolutionUrl))
				this.lowResolutionUrl = ApiRequests.getMediaReport(this.id, this.lowResolutionUrl);
		}
	}

	public boolean hasVideo() {
		return !TextUtils.isEmpty(this.videoUrl);
	}
}
