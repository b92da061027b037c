/*
 * Task built with the panel and a count passed to ThresholdTask; when run it calls the panel's
 * loadImages.
 */
package com.galmelin.instamessage.free.profile.body.follow;

import com.eltevia.events.ThresholdTask;

class ReloadTask extends ThresholdTask {
    final InstagramCardPanel owner;

    ReloadTask(InstagramCardPanel owner, int sec) {
        super(sec);
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.loadImages();
    }
}
