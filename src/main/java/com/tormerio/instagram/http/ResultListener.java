/*
 * Receives an HttpRequest's final outcome: the parsed JSON object, or a failure code.
 */
package com.tormerio.instagram.http;

public interface ResultListener {
    /**
     * 请求返回成功，返回的JsonObject对象
     */
    public void onSuccess(Object response);

    /**
     * 请求失败
     */
    public void onFailure(int responseCode, boolean cancelled, String detailInfo);
}
