/*
 * Background thread that runs a RequestTask's request, parses the body as JSON and reports through
 * a ResultListener. Results go into the task's fields on the worker thread, while callbacks are
 * posted to the Handler so they run on its thread. A task cancelled after a successful request
 * gets no status change and no callback.
 */
package com.tormerio.net.request;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import com.github.kevinsawicki.http.HttpRequest.HttpRequestException;

class RequestWorker extends Thread {
	final RequestTask owner;
	RequestTask task;
	ResultListener listener;
	private Handler handler;

	public RequestWorker(RequestTask owner, RequestTask task, Handler handler,
                         ResultListener listener) {
		this.owner = owner;
		this.task = task;
		this.listener = listener;
		this.handler = handler;
	}

	public void run() {
		try {

			if (task.request.execute()) {
				if (!task.isCancelled()) {

					String responseBody = task.request.getResponseBody();
					try {
						task.result = new JSONObject(responseBody);
						task.setStatus(TaskState.FINISHED);
						// The null check reads task.listener but the call uses this worker's
						// listener; start passes the same object to both.
						if (task.listener != null) {
							this.handler.post(new Runnable() {
								public void run() {
									// Checked again inside the posted Runnable because the task
									// may be cancelled between posting and running.
									if (!task.isCancelled()) {
										listener.onSuccess(task);
									}
								}
							});
						}

					} catch (final JSONException e) {
						task.error = e;
						task.setStatus(TaskState.FAILED);
						if (task.listener != null) {
							handler.post(new Runnable() {
								public void run() {
									if (!task.isCancelled()) {
										listener.onFailure(task, e);
									}
								}
							});
						}
					}
				}

			} else {
				task.setStatus(TaskState.FAILED);
				if (task.listener != null) {
					this.handler.post(new Runnable() {
						public void run() {
							if (!task.isCancelled()) {
								// A non-200 reply reports failure with a null exception, and error
								// stays unset.
								listener.onFailure(task, null);
							}
						}
					});
				}

			}
		} catch (final HttpRequestException e) {
			this.task.error = e;
			this.task.setStatus(TaskState.FAILED);
			if (this.task.listener != null) {
				this.handler.post(new Runnable() {
					public void run() {
						if (!task.isCancelled()) {
							listener.onFailure(task, e);
						}
					}
				});
			}
		}
	}
}
