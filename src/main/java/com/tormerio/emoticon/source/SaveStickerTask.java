/*
 * Inserts or updates one row in the sticker table, matched only by stickerName, with the owner's
 * group id and the name. StickerDataSource.saveSticker queues it on the database executor, once
 * per item, from SaveAllTask.
 */
package com.tormerio.emoticon.source;

import android.content.ContentValues;
import android.database.Cursor;

import com.tormerio.emoticon.view.EmoticonItem;
import com.tormerio.emoticon.view.source.db.EmoticonDatabase;

class SaveStickerTask implements Runnable
{
    final  StickerDataSource  owner;

    private final EmoticonItem emoticon;

    SaveStickerTask(StickerDataSource owner,final EmoticonItem emoticon)
    {
        this.owner = owner;
        this.emoticon = emoticon;
    }

    @Override
    public void run()
    {
        Cursor cursor = null;
        try
        {
            ContentValues values = owner.buildStickerValues(emoticon);

            // The key is the name alone. If two groups hold the same sticker name, they share one
            // row, and the latest save overwrites its groupID.
            String where = String.format("%s=? ", "stickerName");
            String[] args = new String[1];
            args[0] = String.valueOf(emoticon.getName());
            cursor = StickerDataSource.database.query("sticker", EmoticonDatabase.STICKER_COLUMNS, where, args);

            if (cursor.moveToFirst())
            {

                // Rewrites groupID and stickerName on the matched row.
                StickerDataSource.database.update("sticker", values, where, args, null, null);
            }
            else
            {
                StickerDataSource.database.insert("sticker", values, null, null);

            }
        }
        catch (Exception e)
        {
            // Errors are printed and the cursor is still closed below.
            e.printStackTrace();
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
