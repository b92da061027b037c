/*
 * Tracks app sessions and foreground state from activity lifecycle events. When the count of
 * started activities falls to zero, onLifecycleEvent records the stop time and schedules a
 * one-second background check. It also schedules the session end, either at once after a key exit
 * in BACK_AND_HOME_KEY mode or after the configured timeout. The next start cancels both timers.
 * It opens a new session if the last one ended by a key or if the timeout has passed since the
 * last stop. The entry point is synchronized, and each timer task locks the same instance and
 * checks that it is still the current timer, so a replaced timer never acts.
 */
package com.tormerio.push2;

import android.content.Intent;
import android.os.Handler;

import com.tormerio.event.Event;
import com.tormerio.event.EventManager;
import com.tormerio.event.EventType;
import com.tormerio.util.AppContext;
import com.tormerio.util.ConfigManager;
import com.tormerio.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class SessionManager {
	private static final SessionManager instance = new SessionManager();
	/**
	 * Count of started activities that are not yet stopped.
	 */
	private int activityCount = 0;
	/**
	 * Starts as true, so the very first start broadcasts and dispatches a foreground event.
	 */
	boolean inBackground = true;
	/**
	 * Time of the last stop that brought the count to zero. It stays 0 until then, so the first
	 * start always opens a session, because the current time exceeds 0 plus the timeout.
	 */
	private long lastStopTime = 0l;
	private Timer endTimer = null;
	private Timer backgroundTimer = null;

	/**
	 * Created minus destroyed activities. It detects when the last activity is destroyed.
	 */
	private int createCount = 0;

	/**
	 * True from a session start until the end task runs. While it is false, scheduleSessionEnd
	 * does nothing.
	 */
	boolean sessionActive = false;

	/**
	 * Why the app last left the foreground. Every start resets it to UNKNOWN.
	 */
	private SessionExitReason exitReason = SessionExitReason.UNKNOWN;

	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class, so
	 * that thread must have a looper.
	 */
	private Handler handler = new Handler();

	/**
	 * Built when the class loads, so AppContext.context must already be set by then.
	 */
	private HomeKeyChecker appCheck = new HomeKeyChecker(AppContext.context);

	private SessionManager() {

	}

	public static SessionManager getInstance() {
		return instance;
	}

	/**
	 * Replaces any pending end timer with a new one. After the delay, its task notifies EventHub,
	 * dispatches a SessionEndEvent and marks the session inactive. The task compares endTimer with
	 * its own timer under the lock, because Timer.cancel does not stop a task that has already
	 * started.
	 */
	private void scheduleSessionEnd(long gotosleepDelay) {
		// kill the previous timer
		if (!sessionActive) {
			return;
		}
		cancelEndTimer();
		
		final Timer timer = new Timer();
		endTimer = timer;
		TimerTask task;

		try {
			task = new TimerTask() {

				@Override
				public void run() {
					synchronized (SessionManager.this) {
					if (endTimer != timer) {
						return;
					}
					EventHub.getInstance().notifyReceived(
							Long.valueOf(System.currentTimeMillis()));
					

					EventManager.getInstance().dispatch(
							new SessionEndEvent(System.currentTimeMillis()));
					SessionManager.this.sessionActive = false;
					}
				}
			};
			// A negative delay makes schedule throw. The catch below only logs it, and then no end
			// task runs.
			endTimer.schedule(task, gotosleepDelay);
		} catch (Exception e) {
			Logger.error("ihssession", e.getMessage());
		}

	}

	/**
	 * The package name is added as a category, so only receivers whose intent filter lists that
	 * category will match.
	 */
	private void sendAppBroadcast(String intentStr) {
		Intent intent = new Intent(intentStr);
		intent.addCategory(AppContext.context.getPackageName());
		AppContext.context.sendBroadcast(intent);
	}

	/**
	 * Marks the app as backgrounded one second after the last stop, unless a start within that
	 * second cancels the timer.
	 */
	private void scheduleBackgroundCheck() {
		cancelBackgroundTimer();
		final Timer timer = new Timer();
		backgroundTimer = timer;
		TimerTask task;
		try {
			task = new TimerTask() {

				@Override
				public void run() {
					synchronized (SessionManager.this) {
					if (backgroundTimer != timer) {
						return;
					}
					SessionManager.this.inBackground = true;
					sendAppBroadcast("com.tormerio.app_in_background");
					EventManager.getInstance().dispatch(
							new Event(EventType.APP_IN_BACKGROUND));
					}
				}
			};
			backgroundTimer.schedule(task, 1000l);
		} catch (Exception e) {
			Logger.error("ihssession", e.getMessage());
		}

	}

	private void cancelBackgroundTimer() {
		if (backgroundTimer != null) {
			backgroundTimer.cancel();
			backgroundTimer = null;
		}
	}

	private void cancelEndTimer() {
		if (endTimer != null) {
			endTimer.cancel();
			endTimer = null;
		}
	}

	/**
	 * Reads SessionEndTimeout in milliseconds. A value of 0 falls back to 600000 ms (10 minutes).
	 */
	private long getSessionTimeout() {
		long interval = ConfigManager.getInstance().getLong("SessionEndTimeout");
		if(0l==interval){
			interval = 10 * 60 * 1000l;//10 minutes
		}
		return interval;
	}

	/**
	 * Acts on the event name, ignoring case. Create and destroy only adjust createCount, and start
	 * and stop drive the session and background logic. A null or any other name does nothing.
	 */
	public synchronized void onLifecycleEvent(String activity, String event){
		if (event != null) {
			if (event.equalsIgnoreCase("create")) {
				createCount++;
				return;
			} else if (event.equalsIgnoreCase("destroy")) {
				createCount--;
				if (createCount <= 0) {
					//无论什么情况，该事件都触发
					EventManager.getInstance().dispatch(
							new Event(EventType.EXIT_BY_BACK_KEY));
					// The session ends at once on the last destroy only in BACK_AND_HOME_KEY mode.
					// In the other mode, the pending timeout still applies.
					if (SessionEndType.BACK_AND_HOME_KEY == SessionEndHelper.getSessionEndType()) {
						// CLOSED BY BACK KEY
						exitReason = SessionExitReason.KEY_BACK;
						scheduleSessionEnd(0);
					}
				}
				return;
			}
		}
		//event!=create && destroy
		if (event != null) {
			if (event.equalsIgnoreCase("start")) {
				// Every start cancels both timers, so a pending background or session-end task
				// cannot fire while an activity is visible.
				cancelBackgroundTimer();
				cancelEndTimer();
				
				// Only the first start after all stops checks for a new session and a foreground
				// transition.
				if (activityCount == 0) {
					appCheck.onStart();
					
					// In BACK_AND_HOME_KEY mode, a back or home exit has already ended the
					// session, so the next start opens a new one without checking the timeout.
					boolean endWithBackOrHome = (SessionEndType.BACK_AND_HOME_KEY == SessionEndHelper
							.getSessionEndType())
							&& (exitReason == SessionExitReason.KEY_BACK || exitReason == SessionExitReason.KEY_HOME);
					if (!endWithBackOrHome) {
						long interval = getSessionTimeout();
						Logger.debug("start session, the interval = "
								+ interval);
						// Otherwise a new session opens only if more than the timeout has passed
						// since the last stop. For example, with a 600000 ms timeout and a stop at
						// time T, a start at T+300000 continues the old session.
						endWithBackOrHome = System.currentTimeMillis() > interval
								+ lastStopTime;
					}
					if (endWithBackOrHome) {
						sessionActive = true;
						EventHub.getInstance()
								.notifyClicked(0L);

						EventManager.getInstance().dispatch(
								new Event(EventType.SESSION_START));
					}

					if (inBackground) {
						sendAppBroadcast("com.tormerio.app_in_foreground");
						// The foreground event is posted to the handler rather than dispatched
						// here, so listeners run on the handler's thread after this synchronized
						// call returns.
						handler.post(new Runnable() {

							@Override
							public void run() {
								EventManager.getInstance().dispatch(
										new Event(EventType.APP_IN_FOREGROUND));
							}
						});
						inBackground = false;
					}
				}
				activityCount++;
				// Clearing the reason means a key exit affects only the next start.
				exitReason = SessionExitReason.UNKNOWN;
				Logger.debug("ihssession", "start, activityCount = "
						+ activityCount);
			} else if (event.equalsIgnoreCase("stop")) {
				--activityCount;
				Logger.debug("ihssession", "stop, activityCount = "
						+ activityCount);
				if (activityCount <= 0) {
					appCheck.onStop();
					
					// Clamped to 0, so an extra stop cannot leave a negative count for later
					// starts.
					activityCount = 0;
					lastStopTime = System.currentTimeMillis();

					scheduleBackgroundCheck();
					// schedule session end check
					if (appCheck.isHomeKeyExit()) {
						// CLOSED BY HOME KEY
						EventManager.getInstance().dispatch(
								new Event(EventType.EXIT_BY_HOME_KEY));
						// Only in BACK_AND_HOME_KEY mode does a home-key exit end the session at
						// once and return. In the other mode, it only sends the event and falls
						// through to the timeout below.
						if (SessionEndType.BACK_AND_HOME_KEY == SessionEndHelper
								.getSessionEndType()) {
							exitReason = SessionExitReason.KEY_HOME;
							scheduleSessionEnd(0);// kill session instantly
													// after closed by home key
							return;
						}
					}

					// Any other stop ends the session after the configured timeout, unless a start
					// cancels it first.
					exitReason = SessionExitReason.OTHER;

					long interval = getSessionTimeout();
					Logger.debug("end session, the interval = " + interval);
					scheduleSessionEnd(interval); // kill session after a while
				}
			}
		}//if event!=create && destroy

	}// onLifeCycleEvent method
}
