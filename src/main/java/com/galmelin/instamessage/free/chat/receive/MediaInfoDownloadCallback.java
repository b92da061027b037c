/*
 * Listener for the media-info request that downloadMediaMessage makes when a file has no MediaURL.
 * On success it writes the returned thumbnail URL into the file map and calls downloadMediaMessage
 * again; on failure it saves status 5 and posts a change. Both outcomes drop the tracked request
 * and log an analytics result.
 */
package com.galmelin.instamessage.free.chat.receive;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.galmelin.instamessage.free.photoview.InstagramMedia;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.network.ResponseListener;

class MediaInfoDownloadCallback implements ResponseListener {
	final ChatConnectionManager outer;
	private final ChatMessage message;
	private final Map mediaInfo;

	MediaInfoDownloadCallback(ChatConnectionManager manager, ChatMessage message,  Map mediaIn) {
		outer = manager;
		this.message = message;
		this.mediaInfo = mediaIn;
	}

	@Override
	public void onFail(int errorCode, boolean isNetworkError, String errorMessage) {
		outer.removeMediaRequest(message.getUserId(), message.getMessageId());
		message.setStatus(5);
		message.save();
		ChatConnectionManager.getInstance().notifyMessageChanged(message);
		HashMap eventInfo = new HashMap();
		eventInfo.put("result", "NO");
		AnalyticsAgent.getInstance().logEvent("ChatView_PrivateNote_MediaInfo_DownlaodFinished", eventInfo);
	}

	@Override
	public void onSuccess(Object jo) {
		outer.removeMediaRequest(message.getUserId(), message.getMessageId());
		JSONObject mediaData = ((JSONObject) jo).optJSONObject("data");
		// When the response has no data object nothing is saved or retried and the message keeps
		// status 4, yet the YES result is still logged.
		if (mediaData != null) {
			InstagramMedia media = new InstagramMedia(mediaData);
			// mediaInfo is the same map object held in the message's files list, so this put
			// changes the list that save stores and that downloadMediaMessage reads next.
			mediaInfo.put("MediaURL", media.thumbnailUrl);
			message.save();
			outer.downloadMediaMessage(message);
		}
		HashMap eventInfo = new HashMap();
		eventInfo.put("result", "YES");
		AnalyticsAgent.getInstance().logEvent("ChatView_PrivateNote_MediaInfo_DownlaodFinished", eventInfo);
	}
}
