package com.tormerio.push2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tormerio.util.AppContext;
import com.tormerio.util.Logger;

/**
 * Tells whether the app went to the background because the home key was pressed: while the app is
 * in front it listens for the system's ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey".
 */
public class HomeKeyChecker {

	private static final String REASON_KEY = "reason";
	private static final String REASON_HOME_KEY = "homekey";

	private Context context;
	private boolean homeKeyPressed = false;
	private boolean registered = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (REASON_HOME_KEY.equals(intent.getStringExtra(REASON_KEY))) {
				Logger.debug("ihssession", "home key pressed");
				homeKeyPressed = true;
			}
		}
	};

	public HomeKeyChecker(Context context) {
		this.context = context;
	}

	private Context getContext() {
		if (context == null) {
			context = AppContext.context;
		}
		return context;
	}

	/** The app came to the front: forget an earlier home key and listen again. */
	public void onStart() {
		homeKeyPressed = false;
		if (!registered && getContext() != null) {
			getContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			registered = true;
		}
	}

	/** The app left the front: stop listening (the answer of isHomeKeyExit stays). */
	public void onStop() {
		if (registered) {
			getContext().unregisterReceiver(receiver);
			registered = false;
		}
	}

	public boolean isHomeKeyExit() {
		return homeKeyPressed;
	}
}
