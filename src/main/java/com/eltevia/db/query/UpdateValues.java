package com.eltevia.db.query;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.Map;

/**
 * What an UPDATE sets: plain values, and columns copied from other columns (SET a=b).
 */
public class UpdateValues {
    public final Map map = new HashMap();
    public final ContentValues values;

    public UpdateValues(ContentValues values) {
        this.values = values;
    }

    public UpdateValues(Column target, Column source) {
        this.values = new ContentValues();
        this.map.put(target, source);
    }
}
