/*
 * Orders alert types by ascending priority number for AlertManager's sorts.
 */
package com.galmelin.instamessage.free.alert;

import java.util.Comparator;

class AlertPriorityComparator implements Comparator {
    
    final AlertManager alertManager;
    AlertPriorityComparator(AlertManager _alertManager) {
        this.alertManager = _alertManager;
    }
    
    @Override
    public int compare(Object objA, Object objB) {
        AlertType alert1 = (AlertType) objA;
        AlertType alert2 = (AlertType) objB;
        // Never returns 0; equal priorities compare as -1.
        return  (alert1.priority > alert2.priority) ? 1 : -1;
    }
    
}
