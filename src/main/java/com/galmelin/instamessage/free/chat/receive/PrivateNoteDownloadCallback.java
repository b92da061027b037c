/*
 * Listener for the file download that downloadMediaMessage starts once MediaURL is known. Both
 * outcomes drop the tracked request, save the message with status 5 on failure or 6 on success,
 * post a change event and log an analytics event with result NO or YES.
 */
package com.galmelin.instamessage.free.chat.receive;

import java.util.HashMap;

import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.network.ResponseListener;

class PrivateNoteDownloadCallback implements ResponseListener {
	final ChatConnectionManager outer;
	private final ChatMessage message;

	PrivateNoteDownloadCallback(ChatConnectionManager manager, ChatMessage message) {
		outer = manager;
		this.message = message;
	}

	@Override
	public void onFail(int errorCode, boolean isNetworkError, String errorMessage) {
		outer.removeMediaRequest(message.getUserId(), message.getMessageId());
		message.setStatus(5);
		message.save();
		outer.notifyMessageChanged(message);
		HashMap eventInfo = new HashMap();
		eventInfo.put("result", "NO");
		AnalyticsAgent.getInstance().logEvent("ChatView_PrivateNote_SmallPic_DownloadFinished", eventInfo);
	}

	@Override
	public void onSuccess(Object jo) {
		// Removing the request first keeps cleanChatConnection from trying to cancel a request
		// that has already finished.
		outer.removeMediaRequest(message.getUserId(), message.getMessageId());
		message.setStatus(6);
		message.save();
		outer.notifyMessageChanged(message);
		HashMap eventInfo = new HashMap();
		eventInfo.put("result", "YES");
		AnalyticsAgent.getInstance().logEvent("ChatView_PrivateNote_SmallPic_DownloadFinished", eventInfo);
	}
}
