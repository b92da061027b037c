package com.tormerio.net.request;

/**
 * Callbacks posted to the Handler by RequestWorker; onFailure's exception is null when the reply
 * status is not 200.
 */
public interface ResultListener {

	public abstract void onSuccess(RequestTask result);

	public abstract void onFailure(RequestTask error, Exception exp);
}
