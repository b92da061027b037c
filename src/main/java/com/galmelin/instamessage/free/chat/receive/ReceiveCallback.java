/*
 * Listener for download tasks started by receiveMessage: success and failure both drop the task
 * from the manager and post a change event, without changing or saving the message status. Both
 * then log an analytics result, but only for types Audio or Image, compared case-insensitively;
 * other types log nothing.
 */
package com.galmelin.instamessage.free.chat.receive;

import java.util.HashMap;
import java.util.Map;

import com.galmelin.instamessage.free.chat.transfer.DownloadTask;
import com.galmelin.instamessage.free.chat.transfer.TransferListener;
import com.galmelin.instamessage.free.chat.transfer.TransferTask;
import com.galmelin.instamessage.free.account.FlurryReporter;

class ReceiveCallback implements TransferListener {
	final ChatConnectionManager outer;
	private final ChatMessage message;

	ReceiveCallback(ChatConnectionManager manager, ChatMessage message) {
		outer = manager;
		this.message = message;
	}

	@Override
	public void onTransferSuccess(TransferTask task) {
		DownloadTask userTask = (DownloadTask) task;
		outer.removeDownloadTask(message.getUserId(), userTask);
		outer.notifyMessageChanged(message);
		if ("Audio".equalsIgnoreCase(message.getType())) {
			Map eventMap = new HashMap();
			eventMap.put("status", "success");
			FlurryReporter.logEvent("Receive_AudioMessage_Result", eventMap);
		} else if ("Image".equalsIgnoreCase(message.getType())) {
			Map eventMap = new HashMap();
			eventMap.put("status", "success");
			// An image message with exactly one file is logged as original and any other count as
			// thumbnail; two files, for example, give Receive_ThumbnailImageMessage_Result.
			if (message.getFiles().size() == 1) {
				FlurryReporter.logEvent("Receive_OriginalImageMessage_Result", eventMap);
			} else {
				FlurryReporter.logEvent("Receive_ThumbnailImageMessage_Result", eventMap);
			}
		}
	}

	@Override
	public void onTransferFailure(TransferTask task) {
		DownloadTask userTask = (DownloadTask) task;
		outer.removeDownloadTask(message.getUserId(), userTask);
		outer.notifyMessageChanged(message);
		if ("Audio".equalsIgnoreCase(message.getType())) {
			Map eventMap = new HashMap();
			eventMap.put("status", "fail");
			FlurryReporter.logEvent("Receive_AudioMessage_Result", eventMap);
		} else if ("Image".equalsIgnoreCase(message.getType())) {
			Map eventMap = new HashMap();
			eventMap.put("status", "fail");
			// Same one-file rule as on success, with status fail.
			if (message.getFiles().size() == 1) {
				FlurryReporter.logEvent("Receive_OriginalImageMessage_Result", eventMap);
			} else {
				FlurryReporter.logEvent("Receive_ThumbnailImageMessage_Result", eventMap);
			}
		}
	}
}
