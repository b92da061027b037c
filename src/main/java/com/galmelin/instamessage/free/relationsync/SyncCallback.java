/*
 * Receives SyncTask outcomes: onError gets the failure status and response string, onSuccess the
 * matched payload profiles.
 */
package com.galmelin.instamessage.free.relationsync;

import java.util.ArrayList;

public interface SyncCallback {

    void onError(int statusCode, String responseString);

    void onSuccess(ArrayList payload);

}
