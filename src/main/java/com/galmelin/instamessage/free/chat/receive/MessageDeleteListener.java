/*
 * Handles the server's reply to the range request that checkMessage sends when the stored action
 * is "delete". On success it stores "receive" as the next action and starts another check while
 * the stored left count is above zero. On any failure it only frees the owner's request slot, so
 * the next check retries the same range.
 */
package com.galmelin.instamessage.free.chat.receive;

import com.galmelin.instamessage.free.api.ApiRequest;
import com.tormerio.util.Logger;
import com.eltevia.network.ResponseListener;

import org.json.JSONObject;

class MessageDeleteListener implements ResponseListener {
	
	final MessageReceiver owner;
	boolean recheck = false;
	public MessageDeleteListener(MessageReceiver owner, boolean recheck)
	{
		this.owner = owner;
		this.recheck = recheck;
	}
	
	@Override
	public void onFail(int statusCode, boolean isFailure, String strMsg) {
		Logger.log("MessageReceiver", "MessageDeleteListener connection failed");
		clearRequest();
	}
	
	@Override
	public void onSuccess(Object response) {
		JSONObject json = (JSONObject) response;
		boolean ok = ApiRequest.isSuccessResponse(json);
		if( !ok )
		{
			Logger.log("MessageReceiver", "MessageDeleteListener status failed");
			clearRequest();
		}else
		{
			//delete messages on server
			Logger.log("MessageReceiver", "MessageDeleteListener success");
			// Cleared before checkMessage below, which returns at once while a request is set.
			owner.request = null;
			// Storing "receive" first makes the following check fetch messages instead of
			// repeating the delete.
			MessageReceiver.saveMessageOperation("receive", "", "");
			
			int restCount = MessageReceiver.getMessageLeftCount();
			if( restCount > 0 )
			{
				owner.checkMessage(recheck);
			}
		}
	}
	
	
	private void clearRequest()
	{
		owner.request = null;
	}
}
