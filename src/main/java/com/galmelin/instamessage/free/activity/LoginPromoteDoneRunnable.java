/*
 * Finish callback given to the promote page opened from the login alert. When it runs, the follow
 * prompt gets its chance.
 */
package com.galmelin.instamessage.free.activity;

class LoginPromoteDoneRunnable implements Runnable {
    final LoginPromoteNowRunnable parent;
    LoginPromoteDoneRunnable(LoginPromoteNowRunnable p) {
        parent = p;
    }

    @Override
    public void run() {
        parent.owner.showFollowAlert();
    }
}
