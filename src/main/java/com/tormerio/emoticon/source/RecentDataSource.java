/*
 * Keeps a most-recently-used list of emoticons, stored in SharedPreferences as a JSON array of
 * item keys. getEmoticons reloads that array on every call and resolves each key through
 * EmoticonManager.findItem. addRecent moves an item to the front, trims the list to the group
 * capacity and saves it. onTypeChanged drops every item of one type and saves. addRecent and
 * onTypeChanged work on whatever list the last getEmoticons call loaded; before any such call,
 * that is the plist list built by the base constructor.
 */
package com.tormerio.emoticon.source;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tormerio.emoticon.EmoticonManager;
import com.tormerio.emoticon.EmoticonType;
import com.tormerio.emoticon.view.EmoticonItem;
import com.tormerio.emoticon.view.group.GroupConfig;
import com.tormerio.emoticon.view.group.ResourceGroup;

import java.util.ArrayList;

import org.json.JSONArray;

public class RecentDataSource extends EmoticonDataSource
{
    private SharedPreferences preferences;

    public RecentDataSource(Context c, ResourceGroup g, GroupConfig info)
    {
        super(c, g, info);
        // This is assigned only after super returns, so the base loadDataSource cannot use the
        // preferences.
        preferences = c.getSharedPreferences("recent_emoticon", Context.MODE_PRIVATE);
    }

    private ArrayList loadRecent()
    {

        ArrayList list = new ArrayList();
        String  value = preferences.getString("recent_emoticon", null);
        if (!TextUtils.isEmpty(value))
        {
            try
            {
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++)
                {
                    // Keys that no longer resolve are dropped. If the JSON cannot be parsed, the
                    // items resolved up to that point are returned.
                    EmoticonItem item = EmoticonManager.getInstance().findItem(array.get(i).toString());
                    if (item != null)
                    {
                        list.add(item);
                    }
                }
            }
            catch (Exception e)
            {

            }
        }

        return list;
    }

    /**
     * Writes the keys in list order, so index 0 is the most recent item. commit writes
     * synchronously.
     */
    private void saveRecent()
    {
        JSONArray array = new JSONArray();
        try
        {
            for (int i = 0; i < emoticons.size(); i++)
            {
                EmoticonItem item = (EmoticonItem)emoticons.get(i);
                array.put(item.getKey());
            }

        }
        catch (Exception e)
        {

        }

        // If the loop fails partway, the keys collected so far are still saved.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("recent_emoticon", array.toString());
        editor.commit();
    }

    /**
     * Every copy equal to the new item is removed first, so the item appears only once, at the
     * front.
     */
    public void addRecent(final EmoticonItem emoticon)
    {
        for (int i = 0; i < emoticons.size(); i++)
        {
            EmoticonItem item = (EmoticonItem)emoticons.get(i);

            if (item.equals(emoticon))
            {
                emoticons.remove(i);
                // Steps the index back because remove shifts the next element into slot i.
                i--;
            }
        }

        emoticons.add(0,emoticon);
        // Trims from the tail. For example, with capacity 3 and four items, index 3 (the oldest)
        // is removed.
        while (emoticons.size() > groupInfo.getCapacity())
        {
            emoticons.remove(groupInfo.getCapacity());
        }

        saveRecent();
    }

    @Override
    public void onTypeChanged(EmoticonType t)
    {
        // Walks backward so that each removal does not shift items still to be visited.
        for (int i = emoticons.size() - 1; i >= 0 ; i--)
        {
            EmoticonItem item = (EmoticonItem)emoticons.get(i);
            if (item.getType() == t)
            {
                emoticons.remove(i);
            }
        }
        saveRecent();
    }

    @Override
    public ArrayList getEmoticons()
    {
        // Replaces the field with a fresh list on every call, so a list returned earlier is no
        // longer the one that addRecent changes.
        emoticons = loadRecent();

        return emoticons;
    }
}
