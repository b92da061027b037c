/*
 * On PROMOTE_ME_NEWTEMPLATE_CHANGED, asks AlertManager for the NEW_TEMPLATE alert, but only for a
 * non-empty getInstagramId() with the new-template flag set. registerObservers and
 * showPromoteTemplate make the same check.
 */
package com.galmelin.instamessage.free.activity;

import android.text.TextUtils;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.alert.AlertManager;
import com.galmelin.instamessage.free.alert.AlertType;
import com.galmelin.instamessage.free.promote.PromoteTemplateManager;

import java.util.Observable;
import java.util.Observer;

class NewTemplateObserver implements Observer {
    final MainTabsController owner;

    NewTemplateObserver(MainTabsController o) {
        owner = o;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (!TextUtils.isEmpty(AccountManager.getInstagramId())) {
            if (PromoteTemplateManager.isAlertNewTemplate()) {
                AlertManager.getInstance().showAlert(AlertType.NEW_TEMPLATE);
            }
        }
    }
}
