/*
 * Parses the users under the "registered" or "un-registered" array of a JSON response into
 * UserProfile entries of this list, and keeps the response's nextId alongside them.
 */
package com.galmelin.instamessage.free.friends;

import java.util.ArrayList;

import com.galmelin.instamessage.free.account.UserProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InviteUserList extends ArrayList {

    public String nextId;

    public void loadRegistered(JSONObject object) {
        loadUsers(object, "registered");
    }

    public void loadUnregistered(JSONObject object) {
        loadUsers(object, "un-registered");
    }

    public void loadUsers(JSONObject object, String key) {
        JSONArray json = null;
        try {
            // If the key is missing, the method returns before touching nextId or the list.
            json = object.getJSONArray(key);
        } catch (JSONException e) {
            return;
        }

        try {
            nextId = object.getString("nextId");
        } catch (JSONException e) {
            // A response without nextId sets it to null.
            nextId = null;
        }

        // Entries that are not JSON objects are skipped, and users are appended after any loaded
        // earlier rather than replacing them.
        for (int i = 0; i < json.length(); i++) {
            JSONObject json_a = null;
            try {
                json_a = json.getJSONObject(i);
            } catch (JSONException e) {
                continue;
            }
            UserProfile contact = new UserProfile();
            contact.isFriend = false;
            contact.parseUserObject(json_a);
            contact.parseFromJson(json_a);
            add(contact);
        }
    }
}
