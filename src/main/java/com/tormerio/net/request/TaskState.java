package com.tormerio.net.request;

/**
 * Lifecycle values for RequestTask; the shown code sets RUNNING, FINISHED and FAILED.
 */
public enum TaskState {
	INIT, RUNNING, FINISHED, FAILED, CANCELLED;
}
