/*
 * Posted by showPromoteAlert, it builds the new-design prompt. The message counts the new template
 * names. Each choice logs the result, and Promote Me also opens or updates the promote page.
 */
package com.galmelin.instamessage.free.activity;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.promote.PromoteTemplateManager;
import com.eltevia.events.MainApplication;

class PromoteAlertRunnable implements Runnable {
    final MainTabsController owner;

    PromoteAlertRunnable(MainTabsController o) {
        owner = o;
    }

    @Override
    public void run() {
        String[] names = PromoteTemplateManager.getNewTemplateNames();
        String s = MainApplication.getInstance().getResources().getString(R.string.promote_prompt_newtext);
        // Example: three names turn every "%1" into "3".
        final String str = s.replace("%1", String.valueOf(names.length));
        owner.getHost().createAlertDialog(0, str, R.string.promote_prompt_cancel, R.string.promote_prompt_ok,
                new PromoteLaterRunnable(this),
                new PromoteNowRunnable(this, names),
                null);
    }
}
