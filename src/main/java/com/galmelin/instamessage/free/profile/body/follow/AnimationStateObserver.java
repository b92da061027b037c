/*
 * Observes the profile animation event: when the step is AnimationStep.LAST it adds the
 * "paAnimationDidFinish" key to the owning panel's reloadTask, and ignores every earlier step.
 */
package com.galmelin.instamessage.free.profile.body.follow;

import com.galmelin.instamessage.free.profile.AnimationStep;

import java.util.Observable;
import java.util.Observer;

class AnimationStateObserver implements Observer {
    final InstagramCardPanel owner;

    AnimationStateObserver(InstagramCardPanel owner) {
        this.owner = owner;
    }

    @Override
    public void update(Observable observable, Object obj) {
        AnimationStep step = (AnimationStep)obj;
        if(step == AnimationStep.LAST) {
            this.owner.reloadTask.add("paAnimationDidFinish");
        }

    }
}
