/*
 * Walks a list and passes each item to owner.saveSticker, which queues one SaveStickerTask per
 * item.
 */
package com.tormerio.emoticon.source;

import java.util.ArrayList;
import java.util.Iterator;

import com.tormerio.emoticon.view.EmoticonItem;

class SaveAllTask  implements Runnable
{
    final StickerDataSource owner;
    /**
     * The list is kept by reference, so changes made before run are seen.
     */
    private final ArrayList emoticons;

    SaveAllTask(StickerDataSource owner, ArrayList emoticons)
    {
        this.owner = owner;
        this.emoticons = emoticons;
    }

    @Override
    public void run()
    {
        Iterator it = emoticons.iterator();
        while (it.hasNext())
        {
            owner.saveSticker((EmoticonItem)it.next());
        }
    }
}
