/*
 * A start and end pair; TimestampPairList widens end in place.
 */
package com.galmelin.instamessage.free.inbox;

public class TimestampPair {
    public Long start;
    public Long end;

    TimestampPair(Long start, Long end) {
        this.start = start;
        this.end = end;
    }
}
