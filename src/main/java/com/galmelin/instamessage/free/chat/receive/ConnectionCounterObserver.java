/*
 * Counts configuration-changed events for the manager and alternates its connected flag: the first
 * event sets it true, the second sets it false and resets the count to 0, and so on.
 */
package com.galmelin.instamessage.free.chat.receive;

import java.util.Observable;
import java.util.Observer;

class ConnectionCounterObserver implements Observer {
	final ChatConnectionManager outer;

	ConnectionCounterObserver(ChatConnectionManager manager) {
		this.outer = manager;
	}

	@Override
	public void update(Observable observable, Object data) {
		outer.connectionCount = outer.connectionCount + 1;
		if (outer.connectionCount == 1) {
			outer.setConnected(true);
		} else if (outer.connectionCount == 2) {
			outer.connectionCount = 0;
			outer.setConnected(false);
		}
	}
}
