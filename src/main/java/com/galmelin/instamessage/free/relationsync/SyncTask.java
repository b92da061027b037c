/*
 * Base for the relation requests. start wraps a SyncCallback in a response listener, asks the
 * subclass for its request and starts it. A success is parsed into the payload profiles it
 * matches. Subclasses supply the request and the record type that parseResponse dispatches with.
 */
package com.galmelin.instamessage.free.relationsync;

import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.data.sync.model.PayloadType;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.tormerio.util.Logger;
import com.eltevia.network.ResponseListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SyncTask {

    protected ResponseListener listener;
    private ApiRequest request;

    protected abstract ApiRequest buildRequest(ArrayList payload);

    protected abstract PayloadType getRecordType();

    /**
     * Returns an empty list unless the response counts as success and has a data array. Each entry
     * is offered to every payload profile, and each profile whose matchIds accepts it is updated
     * and added, so one matched by two entries appears twice. A failing entry is logged and
     * skipped.
     */
    protected ArrayList parseResponse(JSONObject response, ArrayList payload) {
        ArrayList results = new ArrayList();
        if (ApiRequest.isSuccessResponse(response)) {
            JSONArray dataList = null;
            try {
                dataList = response.getJSONArray("data");
            } catch (Exception e) {
                Logger.error("err:" + e.getLocalizedMessage());
            }

            if (dataList != null) {
                int i = 0;
                while (i < dataList.length()) {
                    try {
                        JSONObject object = dataList.getJSONObject(i);
                        Iterator iterator = payload.iterator();
                        while (iterator.hasNext()) {
                            UserProfile profile = (UserProfile) iterator.next();
                            if (profile.matchIds(object)) {
                                profile.dispatchPayload(object, getRecordType());
                                results.add(profile);
                            }
                        }
                    } catch (Exception err) {
                        Logger.error("err:" + err.getLocalizedMessage());
                    }

                    i += 1;
                }
            }
        }
        return results;
    }

    public void start(final ArrayList payload, final SyncCallback callback) {
        // The listener must exist before buildRequest runs, because subclasses hand this.listener
        // to the request they build.
        this.listener = new ResponseListener() {
            @Override
            public void onFail(int statusCode, boolean localHandle, String responseString) {
                callback.onError(statusCode, responseString);
            }

            @Override
            public void onSuccess(Object response) {
                ArrayList parsed = parseResponse((JSONObject) response, payload);
                callback.onSuccess(parsed);
            }
        };

        this.request = buildRequest(payload);
        this.request.start();
    }

    /**
     * Needs a prior start, because it cancels the request and then clears the field, so a second
     * stop finds it null.
     */
    public void stop() {
        this.listener = null;
        this.request.cancel();
        this.request = null;
    }

}
