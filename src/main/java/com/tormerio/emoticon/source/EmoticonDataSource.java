/*
 * Builds the emoticon list for one group from a "datasource.plist" asset under the group's
 * resource path. The constructor stores the context and both group objects and then runs
 * loadDataSource. That method reads "ResourcePath", picks a download URL by the current server
 * name, and turns each name under "Items" into an EmoticonItem that carries the group's version,
 * type, index and name. Subclasses override the two hooks and getEmoticons; here both hooks do
 * nothing.
 */
package com.tormerio.emoticon.source;

import android.content.Context;

import com.tormerio.emoticon.EmoticonManager;
import com.tormerio.emoticon.EmoticonType;
import com.tormerio.emoticon.EmoticonUtils;
import com.tormerio.emoticon.view.EmoticonItem;
import com.tormerio.emoticon.view.group.GroupConfig;
import com.tormerio.emoticon.view.group.ResourceGroup;

import java.util.ArrayList;
import java.util.Map;

public class EmoticonDataSource
{
    protected Context           context;
    protected ArrayList emoticons;
    protected GroupConfig       groupInfo;
    protected ResourceGroup     groupConfig;

    public EmoticonType type;

    protected String            resourcePath;
    protected String            downloadUrl;

    /**
     * The path, URL and list start empty, so a missing or empty plist leaves "" and an empty list
     * rather than null. Because loadDataSource runs inside this constructor, fields that a
     * subclass assigns in its own constructor are not yet set while it runs.
     */
    public EmoticonDataSource(Context c, ResourceGroup g, GroupConfig info)
    {
        resourcePath = "";
        downloadUrl = "";
        emoticons = new ArrayList();

        context = c;
        groupConfig = g;
        groupInfo = info;
        // info must be non-null, since its type is read here.
        type = info.getEmoticonType();

        loadDataSource();
    }

    protected void loadDataSource()
    {
        String name = groupConfig.resourcePath + "datasource.plist";
        Map         dict = EmoticonUtils.loadAssetPlist(context, name);
        if (dict == null || dict.isEmpty())
        {
            return;
        }

        resourcePath = EmoticonUtils.getString(dict, "ResourcePath");

        // The URL is looked up by the current server name; with no entry for that name,
        // downloadUrl stays "".
        Map items = EmoticonUtils.getMap(dict, "DownloadUrl");
        if (items != null)
        {
            Object url = items.get(EmoticonManager.getInstance().getServerName());
            if (url != null)
            {
                downloadUrl = url.toString();
            }
        }


        // A wrong type anywhere (for example, a non-string entry in Items) ends the loop silently,
        // and the items already added stay in the list.
        try
        {
            ArrayList list = (ArrayList)EmoticonUtils.getObject(dict, "Items");
            if (list == null)
            {
                return;
            }
            for (String item: (ArrayList<String>) list)
            {
                EmoticonItem emoticon = new EmoticonItem();
                emoticon.setBasePath(resourcePath);
                emoticon.setVersion(groupInfo.getFormatVersion());
                emoticon.setType(groupInfo.getEmoticonType().value);
                emoticon.setName(item);
                emoticon.setIndex(groupInfo.getGroupIndex());
                emoticon.setGroupId(groupInfo.getGroupName());

                emoticons.add(emoticon);
            }
        }
        catch (Exception e)
        {

        }
    }

    public void onTypeChanged(EmoticonType type)
    {

    }

    public void onPathChanged(String path)
    {

    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList getEmoticons()
    {
        return emoticons;
    }

}
