/*
 * Card states; setLoadState shows the matching views for each one.
 */
package com.galmelin.instamessage.free.profile.body.follow;

enum LoadState {
    loading,
    failed,
    success
}
