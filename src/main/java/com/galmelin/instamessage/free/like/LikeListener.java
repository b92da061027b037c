/*
 * Callbacks from LikeButton; onStateChanged gets 1 for unliked and 2 for like-plus.
 */
package com.galmelin.instamessage.free.like;

public interface LikeListener {
    void onStateChanged(int state);
    void onLikePlusOpened();
    void onSlideStarted(int duration);
    void onLiked();
}
