/*
 * Listens for one thumbnail download: on failure it passes the photo id and error details to the
 * panel's logRequestResult, then calls onLoadFailed, and a successful download triggers nothing
 * here.
 */
package com.galmelin.instamessage.free.profile.body.follow;

import com.eltevia.network.ResponseListener;

class ImageLoadCallback implements ResponseListener {
    final InstagramCardPanel owner;
    private final String photoId;

    ImageLoadCallback(InstagramCardPanel owner, String imageId) {
        this.owner = owner;
        this.photoId = imageId;
    }

    @Override
    public void onFail(int errorCode, boolean cancelled, String errorMessage) {
        this.owner.logRequestResult(this.photoId, errorCode, cancelled, errorMessage);
        this.owner.onLoadFailed();
    }

    @Override
    public void onSuccess(Object result) {
    }
}
