/*
 * Layouts of LikeButton; LIKED is shown only while the like pulse plays.
 */
package com.galmelin.instamessage.free.like;

enum LikeState {
    UNLIKE,
    LIKED,
    LIKEPLUS
}
