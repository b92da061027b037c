package com.tormerio.instagram.api;

import org.json.JSONObject;

/**
 * The JSON a request answered with, or null when it failed.
 */
public class AuthResponse {

    private final JSONObject response;

    public AuthResponse(JSONObject response) {
        this.response = response;
    }

    public JSONObject getResponse() {
        return response;
    }
}
