/*
 * Creates a UserInfoRequest for the given user ID that reports back through the supplied callback.
 */
package com.tormerio.instagram.api;

import com.tormerio.instagram.request.UserInfoRequest;

public class AuthRequestFactory {
    public static AuthRequest createRequest(String userId, RequestCallback callback) {
        return new UserInfoRequest(userId, callback);
    }
}
