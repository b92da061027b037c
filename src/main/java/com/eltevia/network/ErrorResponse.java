/*
 * Pairs an error category with the JSON payload that accompanied it.
 */
package com.eltevia.network;

import org.json.JSONObject;

public class ErrorResponse {

    public ErrorType  error;
    public JSONObject json;

    public ErrorResponse(ErrorType type, JSONObject data) {
        error = type;
        json = data;
    }
}
