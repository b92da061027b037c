/*
 * Accumulates users from successive follow-list pages into one list, together with the cursor for
 * the next page. parseFollowPage reads the registered and un-registered user arrays, sets each
 * user's isFriend from the array it came from, orders the page by the ids array and appends it
 * after earlier pages; nextId is overwritten each time.
 */
package com.galmelin.instamessage.free.follow;

import android.text.TextUtils;

import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.ApiRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowUserList extends ArrayList<UserProfile> {
    public String nextId;

    /**
     * Returns false, changing nothing, when ApiRequest.isSuccessResponse rejects the JSON. A
     * missing key counts as absent, so nextId becomes null or an array becomes empty, and an entry
     * that fails to parse is printed and skipped; a partly broken page still returns true.
     */
    public boolean parseFollowPage(JSONObject json) {
        if (ApiRequest.isSuccessResponse(json)) {
            try {
                this.nextId = json.getString("nextId");
            } catch (JSONException e) {
                this.nextId = null;
            }
            JSONArray registered;
            try {
                registered = json.getJSONArray("registered");
            } catch (JSONException e) {
                registered = new JSONArray();
            }
            JSONArray unregistered;
            try {
                unregistered = json.getJSONArray("un-registered");
            } catch (JSONException e) {
                unregistered = new JSONArray();
            }
            JSONArray ids;
            try {
                ids = json.getJSONArray("ids");
            } catch (JSONException e) {
                ids = new JSONArray();
            }
            // Holds this page's users, registered before unregistered, until they are moved into
            // this list.
            List<UserProfile> linkedList = new LinkedList<>();
            for (int i = 0; i < registered.length(); i++) {
                try {
                    JSONObject userJson = registered.getJSONObject(i);
                    UserProfile userProfile = new UserProfile();
                    userProfile.isFriend = true;
                    userProfile.parseUserObject(userJson);
                    userProfile.parseFromJson(userJson);
                    linkedList.add(userProfile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < unregistered.length(); i++) {
                try {
                    JSONObject userJson = unregistered.getJSONObject(i);
                    UserProfile userProfile = new UserProfile();
                    userProfile.isFriend = false;
                    userProfile.parseUserObject(userJson);
                    userProfile.parseFromJson(userJson);
                    linkedList.add(userProfile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Users named in "ids" come first, in that order; the others follow.
            Iterator<UserProfile> it;
            // For example, registered [A, B], un-registered [C] and ids [C, A] append C, A, B. An
            // id with no match, or a duplicate whose user was already moved, adds nothing.
            for (int i = 0; i < ids.length(); i++) {
                try {
                    String id = ids.getString(i);
                    it = linkedList.iterator();
                    while (it.hasNext()) {
                        UserProfile userProfile = it.next();
                        if (TextUtils.equals(userProfile.attributes.uid, id)) {
                            add(userProfile);
                            // The removal goes through the list rather than the iterator, and the
                            // break right after it keeps the iterator from being advanced after
                            // the change.
                            linkedList.remove(userProfile);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            it = linkedList.iterator();
            while (it.hasNext()) {
                add(it.next());
            }
            return true;
        }
        return false;
    }
}
