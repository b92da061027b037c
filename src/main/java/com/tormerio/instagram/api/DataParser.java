package com.tormerio.instagram.api;

import com.tormerio.instagram.data.UserInfo;

import org.json.JSONObject;

/**
 * Turns an Instagram JSON answer into the object for its data type.
 */
public class DataParser {

    public static AuthToken parseData(DataType type, JSONObject json, Visibility visibility) {
        switch (type) {
            case USER_INFO:
                return new UserInfo(json, visibility);
            default:
                return null;
        }
    }
}
