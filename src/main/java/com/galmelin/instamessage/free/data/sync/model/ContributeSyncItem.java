/*
 * Adds an integer "contribute" value on top of the shared sync fields and removes that key from
 * the JSON once it is read.
 */
package com.galmelin.instamessage.free.data.sync.model;

import org.json.JSONObject;

public class ContributeSyncItem extends SyncItem {
    public int contribute;

    public ContributeSyncItem() {
        super();
        this.contribute = Integer.MIN_VALUE;
    }

    @Override
    public void parseCommon(JSONObject json) {
        // Runs first so the shared keys are consumed; a missing "contribute" is logged and keeps
        // the previous value.
        super.parseCommon(json);
        if(json != null) {
            try {
                contribute = json.getInt("contribute");
                json.remove("contribute");
            } catch (Exception e) {
                com.tormerio.util.Logger.error(e.getLocalizedMessage());
            }
        }
    }
}
