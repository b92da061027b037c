/*
 * Queues in-app alerts by priority, keeps the pending ones in shared preferences as
 * comma-separated keys, and posts the first one on the event bus as "TO_SHOW_ALERT". An alert is
 * posted only when the app is in the foreground and ready, and no alert is already showing. The
 * three flags are the shared state: setInBackground sets ready and, on entering the foreground,
 * calls showAlert(null) to show a queued alert, while the background event clears all three. The
 * logout event empties the stored queue.
 */
package com.galmelin.instamessage.free.alert;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.eltevia.events.MainApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class AlertManager {    

    /**
     * Created eagerly, so the constructor's event-bus observers are registered when the class is
     * first loaded.
     */
    private final static AlertManager instance = new AlertManager();
    boolean inBackground = true;
    boolean ready = false;
    boolean showing = false;
    public AlertManager() {
        MainApplication.eventBus.register(this, "USER_WILL_LOGOUT", new Observer() {
            
            @Override
            public void update(Observable o, Object arg) {
                // An empty list makes savePending remove the stored key, which drops every pending
                // alert.
                ArrayList readed = new ArrayList();
                savePending(readed);
            }
        });

        MainApplication.eventBus.register(this, "HSIM_APP_ENTER_BACKGROUND", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Once this runs, no alert is posted until setInBackground is called again,
                // because that call is what sets ready.
                ready = false;
                inBackground = true;
                showing = false;
            }
        });
    }
    
    public static AlertManager getInstance() {
        return instance;
    }
    
    private void sortAlerts(ArrayList alerts) {
        Collections.sort(alerts, new AlertPriorityComparator(this));
    }
    
    /**
     * Ends the timed analytics event for PROMOTE or NEW_TEMPLATE; null or any other type does
     * nothing.
     */
    private void reportAlert(AlertType alert) {
        if(alert == AlertType.PROMOTE)
            FlurryReporter.endEvent("Alert_Promote_Pending");
        if(alert == AlertType.NEW_TEMPLATE)
            FlurryReporter.endEvent("Alert_NewTemplate_Pending");
    }
    
    /**
     * Sorts, then writes keys with a trailing comma, e.g. [PROMOTE, WHATS_NEW] becomes
     * "WHATS_NEW,PROMOTE,"; an empty list removes the key, and commit writes synchronously.
     */
    private void savePending(ArrayList alerts) {
        SharedPreferences.Editor editor = MainApplication.getInstance().getSharedPreferences("alert_pending_list", Context.MODE_PRIVATE).edit();

        if(alerts.size() > 0) {
            sortAlerts(alerts);
            
            StringBuilder result = new StringBuilder();
            for(int i=0; i<alerts.size(); i++) {
                AlertType type = (AlertType) alerts.get(i);                
                result.append(type.key).append(",");
                
            }
            editor.putString("ROOT", result.toString());
            
        }        
        else {
            editor.remove("ROOT");
        }
        editor.commit();
    }
    
    private ArrayList loadPending() {
        ArrayList alerts = new ArrayList();
        
        SharedPreferences prefs = MainApplication.getInstance().getSharedPreferences("alert_pending_list", Context.MODE_PRIVATE);
        String v = prefs.getString("ROOT", "");
        if( !TextUtils.isEmpty(v)) {
            // split drops the trailing empty entry left by the final comma, and keys that fromKey
            // cannot match are skipped.
            String[] splits = v.split(",");
            for(String split : splits) {
                AlertType type = AlertType.fromKey(split);
                if(type != null)
                    alerts.add(type);                
            }
            return alerts;
        }
        else {
            return alerts;
        }
    }
    
    /**
     * Adds checkIn only when it is not already stored, so repeated calls do not queue duplicates;
     * a null checkIn returns the stored list unchanged.
     */
    private ArrayList withPending(AlertType checkIn) {
        ArrayList alerts = loadPending();
        if(checkIn != null) {
            boolean has = false;
            for(Iterator iter = alerts.iterator(); iter.hasNext(); ) {
                if(checkIn == (AlertType) iter.next()) {
                    has = true;
                    break;
                }
            }
            if(!has)
                alerts.add(checkIn);
            return alerts;
        }
        else {
            return alerts;
        }
    }
    
    
    public void showAlert(AlertType checkIn) {
        ArrayList sortedAlerts = withPending(checkIn);
        
        // In any of these cases nothing is posted and the list, including checkIn, is saved as
        // pending by the save below.
        if( sortedAlerts.size() <= 0 || inBackground || !ready || showing) {
            reportAlert(checkIn);
        }
        else {
            showing = true;
            sortAlerts(sortedAlerts);
            // After sorting, index 0 holds the lowest priority number, e.g. WHATS_NEW (100) is
            // posted before NEW_TEMPLATE (200).
            AlertType alert = (AlertType) sortedAlerts.remove(0);
            // When a queued alert outranks checkIn, checkIn stays in the saved queue for a later
            // call.
            if(alert != checkIn)
                reportAlert(checkIn);
            
            // A new template alert supersedes a pending promote alert
            if(alert == AlertType.NEW_TEMPLATE) {
                // Drops PROMOTE from the remaining queue so it is not saved back.
                for(int i=0; i<sortedAlerts.size(); i++) {
                    if(AlertType.PROMOTE == (AlertType) sortedAlerts.get(i)) {
                        sortedAlerts.remove(i);
                    }
                }
            }
            // Saved before posting: the observer may queue another alert, which this save must not
            // overwrite.
            savePending(sortedAlerts);
            MainApplication.eventBus.postWithData("TO_SHOW_ALERT", alert);
            return;
        }
        
        // Persists the queue unchanged apart from the sort that savePending applies.
        savePending(sortedAlerts);
    }

    /**
     * Any call marks the manager ready; switching to the foreground immediately tries to post one
     * pending alert.
     */
    public void setInBackground(boolean background) {
        inBackground = background;
        ready = true;
        if( !inBackground )
            showAlert(null);
    }

    public boolean hasPendingAlerts() {
        ArrayList pendingAlerts = loadPending();

        for(Iterator i = pendingAlerts.iterator(); i.hasNext(); ) {
            AlertType type = (AlertType) i.next();
            // Only WHATS_NEW, NEW_TEMPLATE and PROMOTE count, since their priorities are below
            // RATE's 1000; a queue holding just RATE or GET_FOLLOWER returns false.
            if(type.priority < AlertType.RATE.priority)
                return true;
        }
        
        return false;
    }

    
}
