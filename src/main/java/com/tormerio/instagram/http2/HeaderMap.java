package com.tormerio.instagram.http2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class HeaderMap {
    private HashMap<String, List<String>> headers = new HashMap<String, List<String>>(0);

    HeaderMap() {
    }

    HashMap<String, List<String>> getMap() {
        return this.headers;
    }

    // Empty names, null values and Content-Length are skipped
    void add(String name, String value) {
        if (!TextUtils.isEmpty(name) && value != null && !name.equalsIgnoreCase("Content-Length")) {
            List<String> values = this.headers.get(name);
            if (values != null) {
                values.add(value);
            } else {
                values = new ArrayList<String>(1);
                values.add(value);
            }
            this.headers.put(name, values);
        }
    }
}
