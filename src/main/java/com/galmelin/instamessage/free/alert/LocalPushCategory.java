/*
 * Kinds of local push; channel travels as the intent's "action" extra, and requestCode is the base
 * for separating alarms that share one receiver.
 */
package com.galmelin.instamessage.free.alert;

public enum LocalPushCategory {
    NEARBY_PHOTO("NearbyPhoto", 1000),
    NEARBY_PHOTO_REPEAT("NearbyPhotoRepeat", 2000),
    FOLLOW_TRACK("FollowTrack",3000),
    CHECK_IN("CheckIn",4000);

    public String channel;
    public int requestCode = 0;
    LocalPushCategory(String channel, int requestCode) {
        this.channel = channel;
        this.requestCode = requestCode;
    }

    @Override
    public String toString() {
        return String.valueOf(channel);
    }
}
