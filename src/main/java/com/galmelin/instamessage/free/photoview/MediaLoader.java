/*
 * Runs one recent-media request at a time for a user and appends the result to a caller's
 * MediaList. The request field doubles as the loading flag. startLoading sets it, and cancel and
 * every completion path clear it. Listeners are notified only after the list has been updated. A
 * null listener in the list is skipped.
 */
package com.galmelin.instamessage.free.photoview;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import com.galmelin.instamessage.free.account.DisplayState;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.InstagramApi;
import com.galmelin.instamessage.free.api.InstagramRequest;
import com.eltevia.network.ResponseListener;

public class MediaLoader {
	ArrayList listeners = new ArrayList();
	InstagramRequest request;

	public MediaLoader() {
	}

	public void addListener(MediaLoadListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public boolean isLoading() {
		return request != null;
	}

	/**
	 * Does nothing while a request is pending, yet always returns true. The page is keyed by the
	 * last item's id, or an empty string when the list is empty or that id is empty. onSuccess
	 * writes into list, so a null list would fail there.
	 */
	public boolean startLoading(final UserProfile user, int pageSize, final MediaList list) {
		if (!isLoading()) {
			// id of the last loaded media, empty for the first page
			String lastMediaId = "";
			if (list != null && list.size() > 0 && list.get(list.size() - 1).id != null && list.get(list.size() - 1).id.length() > 0) {
				lastMediaId = list.get(list.size() - 1).id;
			}
			request = InstagramApi.getUserRecentMedia(user.attributes.uid, pageSize, lastMediaId, new ResponseListener() {
				private void notifyFailed() {
					Iterator iterator = listeners.iterator();

					while (iterator.hasNext()) {
						MediaLoadListener l = (MediaLoadListener) iterator.next();
						if (l != null)
							l.onFailed();
					}

					request = null;
				}

				@Override
				public void onFail(int errorType, boolean isApiError, String errorMsg) {
					notifyFailed();
				}

				@Override
				public void onSuccess(Object response) {
					// The size is checked before appending. Red points are recomputed only if the
					// list held fewer items than the red-point count and displayState is not
					// NOTDEAL.
					list.cacheKey = user.attributes.uid;
					boolean loadRPimg = false;
					if (list.size() < RemoteConfigReader.getNearbyRedPointPicCount() && user.displayState != DisplayState.NOTDEAL)
						loadRPimg = true;
					// A response without a data array is reported as a failure.
					if (list.appendPage((JSONObject) response)) {
						if (loadRPimg == true)
							list.updateRedPoints();
						Iterator iterator = listeners.iterator();

						while (iterator.hasNext()) {
							MediaLoadListener l = (MediaLoadListener) iterator.next();
							if (l != null)
								l.onLoaded();
						}

						request = null;
					} else {
						notifyFailed();
					}
				}
			});
			request.start();
		}
		return true;
	}

	/**
	 * Also drops every listener, so a reused loader needs addListener again.
	 */
	public void cancel() {
		if (request != null) {
			request.cancel();
			request = null;
		}

		listeners.clear();
	}

	public void removeListener(MediaLoadListener listener) {
		listeners.remove(listener);
	}
}
