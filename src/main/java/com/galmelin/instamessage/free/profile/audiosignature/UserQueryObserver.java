/*
 * After the user query finishes, redraws the info fields and shows the panel that onCreate hid.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import java.util.Observable;
import java.util.Observer;

class UserQueryObserver implements Observer {

    final OtherInfoHeader owner;

    UserQueryObserver(OtherInfoHeader owner) {
        this.owner = owner;
    }

    @Override
    public void update(final Observable observable, final Object data) {
        owner.refreshInfo();
        owner.setVisible();
    }
}
