/*
 * Dispatches TO_SHOW_ALERT by AlertType. NEW_TEMPLATE defers the new-design dialog, PROMOTE shows
 * the login promote prompt and GET_FOLLOWER shows that alert on the host; other types are ignored.
 * The data must be an AlertType, and null throws at the switch.
 */
package com.galmelin.instamessage.free.activity;

import com.galmelin.instamessage.free.alert.AlertType;
import com.galmelin.instamessage.free.alert.GetFollowerAlert;

import java.util.Observable;
import java.util.Observer;

class PromoteActionObserver implements Observer {
    final MainTabsController owner;
    PromoteActionObserver(MainTabsController o) {
        owner = o;
    }
    @Override
    public void update(Observable observable, Object data) {
        switch ((AlertType)data)
        {
            case NEW_TEMPLATE:
                owner.showPromoteAlert();
                break;
            case PROMOTE:
                owner.showPromoteTemplate();
                break;
            case GET_FOLLOWER:
                GetFollowerAlert.showAlert(owner.getHost());
                break;
            default:
                break;
        }
    }
}
