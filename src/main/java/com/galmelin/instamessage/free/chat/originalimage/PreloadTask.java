/*
 * A Runnable the popup posts after a page is selected. It records the page as currentIndex and
 * loads it with one neighbour on each side, or with two on one side at either end, so three pages
 * are ready.
 */
package com.galmelin.instamessage.free.chat.originalimage;

import com.tormerio.util.Logger;

class PreloadTask implements Runnable {
    private int targetPage;
    final OriginalImagePopup popup;

    PreloadTask(OriginalImagePopup popup)
    {
        this.popup = popup;
    }

    public void setTargetPage(int pos)
    {
        targetPage = pos;
    }

    @Override
    public void run()
    {
        if (popup.messages == null)
        {
            return;
        } else
        {
            Logger.log("imoriginalimagepopup", (new StringBuilder("onItemSelected=")).append(targetPage).toString());
            // currentIndex follows the page only once this runs.
            popup.currentIndex = targetPage;
            popup.loadPage(targetPage);
            if (targetPage - 1 >= 0)
                popup.loadPage(targetPage - 1);
            if (targetPage + 1 < popup.messages.size())
                popup.loadPage(targetPage + 1);
            // At the first or last page, the missing neighbour is replaced by the page two away,
            // e.g. page 0 loads pages 0, 1 and 2.
            if (targetPage == 0 && targetPage + 2 < popup.messages.size())
                popup.loadPage(targetPage + 2);
            if (targetPage == -1 + popup.messages.size() && targetPage - 2 >= 0)
                popup.loadPage(targetPage - 2);
            return;
        }
    }
}
