/*
 * Listener for upload tasks started by sendMessage: both outcomes log and drop the task from the
 * manager. On success the message is handed to ChatMessageSender.sendMessage; on failure only a
 * change event is posted, with the message status left as it was.
 */
package com.galmelin.instamessage.free.chat.receive;

import com.galmelin.instamessage.free.chat.transfer.TransferListener;
import com.galmelin.instamessage.free.chat.transfer.TransferTask;
import com.galmelin.instamessage.free.chat.transfer.UploadTask;
import com.tormerio.util.Logger;

class UploadCallback implements TransferListener {
	final ChatConnectionManager outer;
	private final ChatMessage message;

	UploadCallback(ChatConnectionManager manager, ChatMessage message) {
		outer = manager;
		this.message = message;
	}

	@Override
	public void onTransferSuccess(TransferTask task) {
		Logger.log("impanelchat", "S3FileUploader success");
		UploadTask userTask = (UploadTask) task;
		outer.removeUploadTask(message.getUserId(), userTask);
		ChatMessageSender.sendMessage(message);
	}

	@Override
	public void onTransferFailure(TransferTask task) {
		Logger.log("impanelchat", "S3FileUploader failed");
		UploadTask userTask = (UploadTask) task;
		outer.removeUploadTask(message.getUserId(), userTask);
		outer.notifyMessageChanged(message);
	}
}
