/*
 * Shows a message list as swipeable image pages, marks each shown message read, and enables the
 * host's save button only when the full-size file is on disk. getView binds the current page and
 * both neighbours through getHolder, which reuses three item views stored in the host's views map.
 * getHolder clears each view's onImageReady, and getView then sets it only on the page it returns,
 * so a neighbour's image finishing never touches the button. getItemId also refreshes the host's
 * title counter.
 */
package com.galmelin.instamessage.free.chat.originalimage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.tormerio.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class ImagePagerAdapter extends BaseAdapter {
    final OriginalImagePopup host;

    public ImagePagerAdapter(OriginalImagePopup host) {
        this.host = host;
    }

    // Item views are recycled in a pool of three, keyed by position modulo 3
    public OriginalImageItemView getHolder(int position, ChatMessage message) {
        OriginalImageItemView holder = null;
        if (host.views.containsKey(position % 3)) {
            holder = host.views.get(position % 3);
        } else {
            holder = new OriginalImageItemView(host.getContext());
            holder.attach(host, host.cache);
            host.views.put(position % 3, holder);
        }
        holder.bindMessage(message, position);
        // Clearing the callback after rebinding stops a callback from an earlier binding firing
        // for the new message.
        holder.onImageReady = null;
        return holder;
    }

    @Override
    public int getCount() {
        return host.messages.size();
    }

    @Override
    public Object getItem(int i) {
        return host.messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        if (host.messages != null) {
            // For i = 2 with 10 messages the title reads "3/10".
            host.titleView.setText(i + 1 + "/" + String.valueOf(host.messages.size()));
        }
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        Logger.log("imoriginalimagepopup","getView entrance..."+position);
        ChatMessage message = host.messages.get(position);
        // The first display of an unread message saves the read flag and ends the
        // ImageMessage_Read analytics event, so it ends only once per message.
        if (!message.isRead()) {
            message.setRead(true);
            message.save();
            FlurryReporter.endEvent("ImageMessage_Read");
        }
        final OriginalImageItemView holder = getHolder(position, message);
        boolean enable = false;
        ArrayList<Map<String, Object>> savedPath = message.getFiles();

        // One file means only the original exists. With two, index 1 is the original, and the
        // button stays off until its local copy exists or onImageReady fires.
        if (savedPath != null && savedPath.size() > 0) {
            if (savedPath.size() == 1) {
                enable = true;
            } else {
                String localPath = String.valueOf(savedPath.get(1).get("LocalPath"));
                if (new File(localPath).exists()) {
                    enable = true;
                }
            }
        }

        host.saveButton.setEnabled(enable);
        holder.onImageReady = new Runnable() {
            @Override
            public void run() {
                // The pooled view may have been rebound to another position before its image
                // finished, so only a still-matching page enables saving.
                if (holder.position == position) {
                    host.saveButton.setEnabled(true);

                }
            }
        };

        // Prepare the neighbouring pages as well
        if (position-1>=0) {
            // Positions p-1, p and p+1 fall in distinct slots modulo 3, so preparing neighbours
            // never rebinds the returned holder.
            getHolder(position-1, host.messages.get(position-1));

        }
        if (position+1<getCount()) {
            getHolder(position+1, host.messages.get(position+1));

        }

        return holder;
    }

}
