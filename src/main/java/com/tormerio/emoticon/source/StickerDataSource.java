/*
 * Keeps one sticker group in a local database and in files under the app's base directory. A
 * static EmoticonDatabase, created by the first instance, is shared by all instances and by the
 * static received-sticker helpers. The constructor replaces the plist list from the base class
 * with the rows stored for this group. onPathChanged unpacks a downloaded archive, rebuilds the
 * list from config.plist, and queues writes for the group row and each sticker. Writes go through
 * database.execute as Runnable tasks, so they finish after the calling method returns.
 */
package com.tormerio.emoticon.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.tormerio.emoticon.EmoticonUtils;
import com.tormerio.emoticon.view.EmoticonItem;
import com.tormerio.emoticon.view.group.GroupConfig;
import com.tormerio.emoticon.view.group.ResourceGroup;
import com.tormerio.emoticon.view.source.db.EmoticonDatabase;
import com.tormerio.emoticon.view.DownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StickerDataSource extends EmoticonDataSource
{
    /**
     * Static and set lazily, so findReceived, saveReceived and unzipReceived's callers need at
     * least one instance to have been built first.
     */
    static EmoticonDatabase database;

    public StickerDataSource(Context c, ResourceGroup g, GroupConfig info)
    {
        super(c, g, info);

        if (database == null)
        {
            database = new EmoticonDatabase(c);
        }
        // Drops the items loaded from the plist in favor of the rows stored for this group.
        emoticons = loadStickers();
    }

    ContentValues buildGroupValues(GroupConfig group)
    {
        ContentValues values = new ContentValues();

        values.put("groupName", group.getGroupName());
        values.put("groupIndex", group.getGroupIndex());
        values.put("emoticonType", group.getEmoticonType().value);
        values.put("formatVersion", group.getFormatVersion());
        values.put("displayName", group.getDisplayName());
        values.put("max_row", group.getPageRow());
        values.put("max_column", group.getPageColumn());
        values.put("capacity", group.getCapacity());
        // The boolean is stored as 1 or 0.
        values.put("show_delete_button", group.isDeleteButton() ? 1 : 0);
        return values;
    }

    private static EmoticonItem emoticonFromCursor(Context c, Cursor cursor)
    {
        EmoticonItem emoticon = new EmoticonItem();
        emoticon.setVersion(cursor.getString(cursor.getColumnIndex("formatVersion")));
        emoticon.setType(cursor.getInt(cursor.getColumnIndex("emoticonType")));
        emoticon.setName(cursor.getString(cursor.getColumnIndex("stickerName")));
        // The status column is read back as the item's category, matching what buildReceivedValues
        // writes.
        emoticon.setCategory(cursor.getInt(cursor.getColumnIndex("status")));
        emoticon.setEnabled(false);
        emoticon.setBasePath(getReceivedDir(c));
        return emoticon;
    }

    public static EmoticonItem findReceived(Context context, EmoticonItem item)
    {
        // Values are escaped inline rather than passed as arguments. The query returns only the
        // first matching row, and any error yields null.
        String where = String.format("%s=%s  and %s=%s ",
                "formatVersion", DatabaseUtils.sqlEscapeString(String.valueOf(item.getVersion())),
                "stickerName", DatabaseUtils.sqlEscapeString(String.valueOf(item.getName())));
        Cursor cursor = database.query("received_sticker", EmoticonDatabase.RECEIVED_STICKER_COLUMNS, where, null, null, null, null);
        try
        {
            if (cursor.moveToFirst())
            {
                return emoticonFromCursor(context, cursor);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * As a side effect, this resets resourcePath for every row. The group id here is the display
     * name, not the group name used by the base class.
     */
    private EmoticonItem buildEmoticon(Cursor cursor)
    {
        resourcePath = getStickerDir().getPath() + "/";

        EmoticonItem emoticon = new EmoticonItem();
        emoticon.setEnabled(false);
        emoticon.setBasePath(resourcePath);
        emoticon.setVersion(groupInfo.getFormatVersion());
        emoticon.setType(groupInfo.getEmoticonType().value);
        emoticon.setName(cursor.getString(cursor.getColumnIndex("stickerName")));
        emoticon.setIndex(groupInfo.getGroupIndex());
        emoticon.setGroupId(groupInfo.getDisplayName());
        emoticon.setCategory(DownloadStatus.DownloadSuccess.value);
        return emoticon;
    }

    /**
     * Creates the folder if it is missing and returns it with a trailing slash.
     */
    public static String getReceivedDir(Context c)
    {
        File dir = EmoticonUtils.getBaseDir(c);

        File path = new File(dir + "/Sticker/received/");
        if (!path.exists())
        {
            path.mkdirs();
        }

        return path.getPath() + "/";
    }

    public static void unzipReceived(Context c, String name)
    {
        // Adds a second slash to the path from getReceivedDir. For a name of "a.zip", the archive
        // is unpacked into "a/" beside it; every ".zip" in the name is removed.
        String dir = getReceivedDir(c) + "/";

        if ((new File(dir + name)).exists())
        {
            EmoticonUtils.unzip(dir + name, dir + name.replace(".zip", "") + "/", true);
        }
    }

    public static void saveReceived(EmoticonItem emoticon)
    {
        // Only queues the write; the row may not exist yet when this returns.
        database.execute(new SaveReceivedTask(emoticon));
    }

    private void saveAllEmoticons(final ArrayList emoticons)
    {
        database.execute(new SaveAllTask(this, emoticons));
    }

    static ContentValues buildReceivedValues(EmoticonItem emoticon)
    {
        ContentValues values = new ContentValues();

        values.put("status", emoticon.getCategory().value);
        values.put("formatVersion", emoticon.getVersion());
        values.put("emoticonType", emoticon.getType().value);
        values.put("stickerName", emoticon.getName());
        return values;
    }

    final ContentValues buildStickerValues(EmoticonItem emoticon)
    {
        ContentValues values = new ContentValues();

        // The group id comes from the resource group, while loadStickers filters by the group
        // config's index.
        values.put("groupID", groupConfig.groupIndex);
        values.put("stickerName", emoticon.getName());
        return values;
    }

    final void saveSticker(EmoticonItem emoticon)
    {
        database.execute(new SaveStickerTask(this, emoticon));
    }


    private ArrayList loadStickers()
    {
        ArrayList list = new ArrayList();
        // Locale.US keeps the number in ASCII digits, and the index is put into the clause
        // unquoted.
        String where = String.format(Locale.US, "%s=%s ", "groupID", groupInfo.getGroupIndex());
        Cursor cursor =database.query("sticker", EmoticonDatabase.STICKER_COLUMNS, where, null, null, null, null);

        try
        {
            // An empty cursor ends the loop at once. An error returns the rows read so far.
            for (cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext())
            {
                EmoticonItem emoticon = buildEmoticon(cursor);
                list.add(emoticon);
            }

        }
        catch (Exception e)
        {

        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Queues the group row write before the per-sticker writes.
     */
    private void refreshStickers()
    {
        saveStickerGroup();
        saveAllEmoticons(emoticons);
    }

    private void saveStickerGroup()
    {
        database.execute(new UpdateGroupTask(this));
    }


    /**
     * Reads config.plist in the sticker folder and returns each entry's EmoticonName without
     * ".zip", for example "cat.zip" becomes "cat". A missing file, or an Items value that is not a
     * list, gives an empty list. Each entry must be a map with an EmoticonName.
     */
    private ArrayList readConfigNames()
    {
        String file = getStickerDir()+ "/config.plist";
        Map dict = EmoticonUtils.loadPlist(file);

        ArrayList list = new ArrayList();
        if (dict != null)
        {
            List items = null;
            try {
                items = (List)dict.get("Items");
            }
            catch (Exception e) {}
            if (items != null)
            {
                Iterator      it = items.iterator();
                while (it.hasNext())
                {
                    Map data = (Map )it.next();
                    list.add(data.get("EmoticonName").toString().replace(".zip", ""));
                }
            }
        }

        return list;
    }


    /**
     * For format version "2", this is base/Sticker/v2. The folder is created if missing.
     */
    private File getStickerDir()
    {
        File dir = EmoticonUtils.getBaseDir(context);
        File srcPath = new File(dir + "/Sticker/v" + groupInfo.getFormatVersion());
        if (!srcPath.exists())
        {
            srcPath.mkdirs();
        }
        return srcPath;
    }

    @Override
    public void onPathChanged(String p)
    {

        // The archive is unpacked into its own folder. Then each name from the sticker folder's
        // config.plist is unpacked from "<name>.zip" beside p into "<name>/".
        File zip = new File(p);
        if (zip.exists())
        {
            if (EmoticonUtils.unzip(zip.getPath(), zip.getParent(), true))
            {
                ArrayList list = readConfigNames();
                String basePath = zip.getParent() + "/";
                for (String file: (ArrayList<String>) list)
                {
                    EmoticonUtils.unzip(basePath + file + ".zip", basePath + file + "/", true);
                }
            }
        }

        // Runs even when p does not exist or unpacking failed, so the list is rebuilt from
        // whatever config is on disk.
        loadLocalStickers();
    }

    protected void loadLocalStickers()
    {
        resourcePath = getStickerDir().getPath() + "/";
        ArrayList list = readConfigNames();

        if (list != null)
        {
            // Cleared in place so that holders of the list see the new items.
            emoticons.clear();
            for (String name : (ArrayList<String>) list)
            {
                EmoticonItem emoticon = new EmoticonItem();
                emoticon.setEnabled(false);
                emoticon.setBasePath(resourcePath);
                emoticon.setVersion(groupInfo.getFormatVersion());
                emoticon.setType(groupInfo.getEmoticonType().value);
                emoticon.setName(name);
                emoticon.setIndex(groupInfo.getGroupIndex());
                emoticon.setGroupId(groupInfo.getDisplayName());
                emoticon.setCategory(DownloadStatus.DownloadSuccess.value);
                // Refills the same list, which CategoryPage keeps. Stored rows are upserted by
                // name, so repeated names do not add database rows.
                emoticons.add(emoticon);
            }

            // Runs after the list is filled, so SaveAllTask sees the new items.
            refreshStickers();
        }
    }
}
