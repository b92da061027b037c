/*
 * Pairs a SignedQueryRequest with a result listener and tracks its TaskState. start hands the work
 * to a RequestWorker thread that posts callbacks through a Handler; execute does the same work
 * inline, leaving the parsed JSON in result and any exception in error, and calls no listener.
 */
package com.tormerio.net.request;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestTask {

	/**
	 * Package-private so RequestWorker can read the request and write result and error directly.
	 */
	SignedQueryRequest request;
	ResultListener listener;
	Exception error;
	private TaskState status;
	private String tag;
	private boolean cancelled = false;
	JSONObject result;
	private Handler handler;

	/**
	 * Synchronized so a flag read on the worker or handler thread sees the latest value.
	 */
	final boolean isCancelled() {
		synchronized (this) {
			return cancelled;
		}
	}

	private RequestWorker worker;

	public JSONObject getResult() {
		return result;
	}

	public void setStatus(TaskState status) {
		this.status = status;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public RequestTask(SignedQueryRequest request, Handler handler,
                       ResultListener handler2) {
		this.request = request;
		this.handler = handler;
		this.listener = handler2;
	}

	// Runs the request on a worker thread; callbacks are posted to the handler
	public void start() {
		if (handler == null) {
			// new Handler() binds to the calling thread's Looper, so without a supplied handler
			// start must be called on a thread that has one.
			handler = new Handler();
		}
		// The task is passed twice, as both owner and task.
		worker = new RequestWorker(this, this, handler, listener);
		worker.start();
		status = TaskState.RUNNING;

	}

	// Runs the request synchronously on the calling thread
	public void execute() {

		try {
			status = TaskState.RUNNING;
			if (request.execute()) {
				status = TaskState.FINISHED;
				String responseBody = request.getResponseBody();
				try {
					// FINISHED is set before parsing, so a body that is not JSON downgrades the
					// task to FAILED, leaving result unchanged and error unset.
					result = new JSONObject(responseBody);
				} catch (JSONException e1) {
					status = TaskState.FAILED;
				}
			} else {
				status = TaskState.FAILED;
				result = null;
			}
		} catch (Exception e) {
			status = TaskState.FAILED;
			result = null;
			this.error = e;
		}

	}

}
