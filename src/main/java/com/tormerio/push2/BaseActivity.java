/*
 * Base for the push screens: it records each activity as the current one in AppContext and reports
 * every lifecycle callback to the SessionManager singleton, with the class name and a fixed event
 * word. It also owns an optional AlertDialog, which is dismissed when the activity is destroyed.
 */
package com.tormerio.push2;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

public class BaseActivity extends Activity {

	protected AlertDialog alertDialog;

	/**
	 * Dismisses and forgets the dialog, so further calls do nothing until a new dialog is
	 * assigned.
	 */
	public void dismissDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is stored here only once, but onRestart overwrites it every
		// time.
		if (com.tormerio.util.AppContext.context == null) {
			com.tormerio.util.AppContext.context = this.getApplicationContext();
		}
		com.tormerio.util.AppContext.activity = this;
		com.tormerio.push2.SessionManager.getInstance().onLifecycleEvent(
				this.getClass().getName(), "create");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		com.tormerio.push2.SessionManager.getInstance().onLifecycleEvent(
				this.getClass().getName(), "destroy");
		// Runs after the destroy event is reported, so the dialog is released last.
		dismissDialog();
	}

	@Override
	protected void onPause() {
		super.onPause();
		com.tormerio.push2.SessionManager.getInstance().onLifecycleEvent(
				this.getClass().getName(), "pause");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		com.tormerio.util.AppContext.context = this.getApplicationContext();
		com.tormerio.util.AppContext.activity = this;
		com.tormerio.push2.SessionManager.getInstance().onLifecycleEvent(
				this.getClass().getName(), "restart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.tormerio.push2.SessionManager.getInstance().onLifecycleEvent(
				this.getClass().getName(), "resume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		com.tormerio.push2.SessionManager.getInstance().onLifecycleEvent(
				this.getClass().getName(), "start");
	}

	@Override
	protected void onStop() {
		super.onStop();
		com.tormerio.push2.SessionManager.getInstance().onLifecycleEvent(
				this.getClass().getName(), "stop");
	}
}
