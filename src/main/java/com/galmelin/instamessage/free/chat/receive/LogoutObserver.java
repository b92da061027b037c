/*
 * On logout, empties all four of the manager's per-user maps; unlike cleanChatConnection it
 * cancels no running task or request and only drops the references.
 */
package com.galmelin.instamessage.free.chat.receive;

import java.util.Observable;
import java.util.Observer;

class LogoutObserver implements Observer {
	 final ChatConnectionManager outer;

	 LogoutObserver(ChatConnectionManager manager) {
		this.outer = manager;
	}

	@Override
	public void update(Observable observable, Object data) {
		outer.uploadTasks.clear();
		outer.downloadTasks.clear();
		outer.messagesByUser.clear();
		outer.mediaRequests.clear();
	}

	
}
