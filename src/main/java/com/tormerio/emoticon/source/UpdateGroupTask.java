/*
 * Inserts or updates the sticker_group row for the owner's group, matched on formatVersion and
 * groupName, with every column from buildGroupValues. StickerDataSource queues it through
 * database.execute before its per-sticker saves.
 */
package com.tormerio.emoticon.source;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.tormerio.emoticon.view.source.db.EmoticonDatabase;

class UpdateGroupTask implements Runnable
{
    final StickerDataSource owner;

    UpdateGroupTask(StickerDataSource owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        Cursor cursor = null;
        try
        {
            // groupInfo is read when the task runs, not when it was queued, so changes made in
            // between are saved.
            ContentValues values = owner.buildGroupValues(owner.groupInfo);

            String where = String.format("%s=? and %s=?",
                    "formatVersion", "groupName");
            String[] args = new String[2];
            // Version and name are bound as arguments, so they need no escaping.
            args[0] = owner.groupInfo.getFormatVersion();
            args[1] = owner.groupInfo.getGroupName();
            cursor = StickerDataSource.database.query("sticker_group",
                    EmoticonDatabase.STICKER_GROUP_COLUMNS, where, args);

            // An existing row has all group columns overwritten; otherwise a new row is inserted.
            // Any failure is logged.
            if (cursor.moveToFirst())
            {

                StickerDataSource.database.update("sticker_group", values, where, args, null, null);
            }
            else
            {
                StickerDataSource.database.insert("sticker_group", values, null, null);

            }

        }
        catch (Exception e)
        {
            Log.e("UpdateGroupTask", "Failed to save sticker group", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
}
