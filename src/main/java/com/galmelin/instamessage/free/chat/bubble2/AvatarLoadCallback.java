/*
 * Receives the result of an asynchronous avatar load started by MessageCell.loadAvatar. A loaded
 * bitmap is shown, and a failure shows the anoymoususer drawable instead.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galmelin.instafriends.R;
import com.eltevia.bitmap.LoadCallback;

class AvatarLoadCallback implements LoadCallback {
    final MessageCell cell;
    private final ImageView imageView;

    AvatarLoadCallback(MessageCell cell, ImageView imageView) {
        this.cell = cell;
        this.imageView = imageView;
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        // The bitmap is registered under this callback in the cell view's tracker, so the next
        // releaseAll call from onMessageUpdated or recycle lets it go.
        cell.cellView.imageTasks.addRef(this, bitmap);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onFailure(Throwable exception) {
        imageView.setImageResource(R.drawable.anoymoususer);
    }
}
