/*
 * A growing list of InstagramMedia with the next_url of the last page and a cacheKey. appendPage
 * adds a page's items. updateRedPoints then marks the leading items SHOW or NOTSHOW, depending on
 * whether MediaCacheDatabase lists them as untouched for cacheKey.
 */
package com.galmelin.instamessage.free.photoview;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.galmelin.instamessage.free.account.DisplayState;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.data.cache.MediaCacheDatabase;

public class MediaList extends ArrayList<InstagramMedia> {
	public String nextUrl;
	public String cacheKey;

	public MediaList() {
	}

	public MediaList(String key) {
		this.cacheKey = key;
	}

	/**
	 * Only the first getNearbyRedPointPicCount items are marked. For example, with a count of 3
	 * and 10 items, items 3 to 9 keep their status. Any exception is swallowed and can leave the
	 * statuses only partly updated.
	 */
	public void updateRedPoints() {
		try {
			HashMap rp = MediaCacheDatabase.getInstance().getUntouchedMedia(cacheKey);
			boolean withPoint = false;
			for(int i = 0; i < this.size() && i < RemoteConfigReader.getNearbyRedPointPicCount(); ++i) {
				if (rp.containsKey(this.get(i).id)) {
					this.get(i).status = DisplayState.SHOW;
					withPoint = true;
				} 
				else {
					this.get(i).status = DisplayState.NOTSHOW;
				}
			}
			if (withPoint == true) {
				FlurryReporter.endEvent("Profile_RedPoint_isShowed");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true as soon as a data array exists, even if every item fails and is skipped. A
	 * missing pagination.next_url sets nextUrl to null, which marks the last page.
	 */
	public boolean appendPage(JSONObject json) {
		boolean success = false;
		try {
			JSONArray data = json.getJSONArray("data");
			success = true;

			try {
				this.nextUrl = json.getJSONObject("pagination").getString("next_url");
			} catch (Exception e) {
				this.nextUrl = null;
			}

			for (int i = 0; i < data.length(); ++i) {
				try {
					JSONObject item = data.getJSONObject(i);
					this.add(new InstagramMedia(item));
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		} catch (Exception e) {
			
		}
		return success;
	}
}
