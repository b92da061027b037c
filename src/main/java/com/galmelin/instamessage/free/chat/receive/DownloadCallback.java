/*
 * Listener for the request started by downloadByUrl: either outcome first drops the tracked
 * request, then saves the message with status 5 on failure or 6 on success and posts a change
 * event.
 */
package com.galmelin.instamessage.free.chat.receive;

import com.eltevia.network.ResponseListener;

class DownloadCallback implements ResponseListener {
	final ChatConnectionManager outer;
	private final ChatMessage message;

	DownloadCallback(ChatConnectionManager manager, ChatMessage message) {
		outer = manager;
		this.message = message;
	}

	@Override
	public void onFail(int errorCode, boolean isNetworkError, String errorMessage) {
		outer.removeMediaRequest(message.getUserId(), message.getMessageId());
		message.setStatus(5);
		message.save();
		outer.notifyMessageChanged(message);
	}

	@Override
	public void onSuccess(Object jo) {
		outer.removeMediaRequest(message.getUserId(), message.getMessageId());
		message.setStatus(6);
		message.save();
		outer.notifyMessageChanged(message);
	}
}
