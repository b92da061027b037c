/*
 * Lists the three states the follow button can show and move between.
 */
package com.galmelin.instamessage.free.profile.body.follow;

enum FollowStatus {
    follow,
    following,
    requested
}
