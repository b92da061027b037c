/*
 * Inserts or updates one row in received_sticker, matched on formatVersion and stickerName, using
 * values from StickerDataSource.buildReceivedValues. It runs on the database executor via
 * StickerDataSource.saveReceived, so the caller does not wait for the write.
 */
package com.tormerio.emoticon.source;

import android.content.ContentValues;
import android.database.Cursor;

import com.tormerio.emoticon.view.EmoticonItem;
import com.tormerio.emoticon.view.source.db.EmoticonDatabase;

class SaveReceivedTask implements Runnable
{
    private final EmoticonItem emoticon;

    SaveReceivedTask(final EmoticonItem emoticon)
    {
        this.emoticon = emoticon;
    }

    @Override
    public void run()
    {
        Cursor cursor = null;
        try
        {

            ContentValues values =StickerDataSource.buildReceivedValues(emoticon);

            String where = String.format("%s=?  and %s=? ", "formatVersion",
                    "stickerName");
            String[] args = new String[2];
            // String.valueOf turns a null version or name into the text "null", which is then
            // matched literally.
            args[0] = String.valueOf(emoticon.getVersion());
            args[1] = String.valueOf(emoticon.getName());

            cursor = StickerDataSource.database.query("received_sticker",
                    EmoticonDatabase.RECEIVED_STICKER_COLUMNS, where, args);

            // Any matching row means an update with the same where clause; with no match, a new
            // row is inserted.
            if (cursor.moveToFirst())
            {
                StickerDataSource.database.update("received_sticker", values, where, args,
                        null, null);
            }
            else
            {
                StickerDataSource.database.insert("received_sticker", values, null, null);
            }

        }
        catch (Exception e)
        {
            // Failures are only printed; the finally block still closes the cursor.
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
