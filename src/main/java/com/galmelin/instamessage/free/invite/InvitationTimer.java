/*
 * Remembers, per user id, when an invitation was last recorded, in a static map shared across the
 * process. It reports whether that time is still inside the remote-config interval, which defaults
 * to 1440 minutes, that is 86,400,000 ms.
 */
package com.galmelin.instamessage.free.invite;

import com.galmelin.instamessage.free.account.RemoteConfigReader;

import java.util.HashMap;

public class InvitationTimer {
    private static final HashMap sentTimes = new HashMap();

    public static int getIntervalMinutes() {
        int minutes = RemoteConfigReader.getInt("InvitationInterval", 1440);
        return minutes;
    }

    /**
     * ts must be in epoch milliseconds, matching the System.currentTimeMillis value used by the
     * check.
     */
    public static void recordSentTime(String userId, long ts) {
        sentTimes.put(userId, ts);
    }

    /*
        检查当前时间与调用recordSentTime的间隔是否超过选项规定的限制(remoteConfig InvitationInterval）。
     */
    public static boolean isWithinInterval(String userId) {
        Long time = (Long) sentTimes.get(userId);
        if (time == null) return false;
        if (System.currentTimeMillis() - time > getIntervalMinutes() * 60L * 1000L) {
            sentTimes.remove(userId);
            return false;
        }
        return true;
    }
}
