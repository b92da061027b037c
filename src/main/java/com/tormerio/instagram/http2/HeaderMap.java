package com.tormerio.instagram.http2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class HeaderMap {
    private HashMap headers = new HashMap(0);

    HeaderMap() {
    }

    HashMap getHeaders() {
        return this.headers;
    }

    // Empty names, null values and Content-Length are skipped
    void addHeader(String name, String value) {
        if (!TextUtils.isEmpty(name) && value != null && !name.equalsIgnoreCase("Content-Length")) {
            ArrayList values = (ArrayList) this.headers.get(name);
            if (values != null) {
                values.add(value);
            } else {
                values = new ArrayList(1);
                values.add(value);
            }
            this.headers.put(name, values);
        }
    }
}
