/*
 * Events a connection delivers to HttpRequest: headers, then body chunks, then completion or an
 * error.
 */
package com.tormerio.instagram.http;

import java.util.Map;

public interface ResponseCallback {
    void onComplete();

    /**
     * 请求出现错误
     */
    void onError(boolean cancel, Exception error);

    /**
     * 返回HTTP头
     */
    void onHeaders(int statusCode, String reasonPhrase, Map headers);

    /**
     * 收到数据
     */
    void onData(byte[] data);

}
