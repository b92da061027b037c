package com.galmelin.instamessage.free.api;

/**
 * Outcome of an ApiRequest handed to ApiRequest.Callback: whether it succeeded, and on success the
 * delivered reply (the JSONObject of an app API call).
 */
public class ApiResponse {
    private final boolean success;
    private final Object results;

    public ApiResponse(boolean success, Object results) {
        this.success = success;
        this.results = results;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getResults() {
        return results;
    }
}
