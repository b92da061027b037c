/*
 * Observer that forwards an Integer event body to CreditsPage.updateCreditsText; a body of any
 * other type fails the cast, and a null body throws on unboxing.
 */
package com.galmelin.instamessage.free.credits;

import java.util.Observable;
import java.util.Observer;

class CreditsTextObserver implements Observer {

    final CreditsPage page;

    CreditsTextObserver(CreditsPage page) {
        this.page = page;
    }

    @Override
    public void update(Observable arg0, Object body) {
        this.page.updateCreditsText(((Integer) body).intValue());
    }
}
