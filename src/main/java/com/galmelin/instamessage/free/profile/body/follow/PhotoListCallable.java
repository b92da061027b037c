/*
 * Store callback that returns the panel's photoList only while loadState is success, and null
 * while loading or failed.
 */
package com.galmelin.instamessage.free.profile.body.follow;

import com.eltevia.events.Callback;

class PhotoListCallable implements Callback {
    final InstagramPhotosPanel owner;

    PhotoListCallable(InstagramPhotosPanel owner) {
        this.owner = owner;
    }

    @Override
    public Object call(Object sender) {
        return this.owner.loadState == LoadState.success?this.owner.photoList:null;
    }
}
