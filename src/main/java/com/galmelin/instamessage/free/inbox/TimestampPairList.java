/*
 * Holds start,end pairs read from and written back as text like 1,2;3,4; positional inserts merge
 * into the first pair through addMerged, and save stores the text plus a sync id.
 */
package com.galmelin.instamessage.free.inbox;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class TimestampPairList extends ArrayList<TimestampPair> {
    TimestampPairList(String interruption) {
        if (interruption.length() > 0) {
            String pairs[] = interruption.split(";");
            for (int i = 0; i < pairs.length; i++) {
                try {
                    // An entry lacking a comma or holding non-numeric text throws here and is
                    // skipped by the catch, so only that entry is lost.
                    String startEnd[] = pairs[i].split(",");
                    Long start = Long.parseLong(startEnd[0]);
                    Long end = Long.parseLong(startEnd[1]);
                    add(new TimestampPair(start, end));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void add(int index, TimestampPair pair) {
        addMerged(index, pair);
    }

    @Override
    public TimestampPair remove(int index) {
        return removeAt(index);
    }

    public TimestampPair removeAt(int index) {
        return super.remove(index);
    }

    // Extends the first pair when the new one reaches into it, otherwise inserts at the index.
    public void addMerged(int index, TimestampPair pair) {
        // Only the first pair is tested and its start is never lowered: with 10,20 first, adding
        // 15,30 widens it to 10,30, adding 5,12 leaves it 10,20, and 25,30 is inserted.
        if ((size() > 0) && (get(0).end >= pair.start) && (pair.end >= get(0).start)) {
            get(0).end = Math.max(get(0).end, pair.end);
        } else {
            super.add(index, pair);
        }
    }

    public void save(SharedPreferences.Editor editor, String interruptionIdentifier, String syncIdIdentifier,
                     long syncId) {
        editor.putLong(syncIdIdentifier, syncId);
        StringBuilder interrupt = new StringBuilder();
        for (TimestampPair timestampPair : this) {
            interrupt.append(timestampPair.start).append(",").append(timestampPair.end).append(";");
        }
        // Trims the trailing semicolon, so pairs 1,2 and 3,4 save as 1,2;3,4 and an empty list as
        // an empty string.
        editor.putString(interruptionIdentifier, interrupt.length() > 0 ? interrupt.substring(0,
                interrupt.length() - 1) : "");
        editor.commit();
    }
}
