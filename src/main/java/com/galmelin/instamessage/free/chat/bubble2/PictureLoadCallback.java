/*
 * Completes an asynchronous URL image load started by MessageCell.loadImage. On success the bitmap
 * is registered under this callback with the cell view's tracker and shown; on failure the
 * picture_background drawable is shown.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galmelin.instafriends.R;
import com.eltevia.bitmap.LoadCallback;

class PictureLoadCallback implements LoadCallback {
    final MessageCell cell;
    private final ImageView imageView;

    PictureLoadCallback(MessageCell cell, ImageView imageView) {
        this.cell = cell;
        this.imageView = imageView;
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        cell.cellView.imageTasks.addRef(this, bitmap);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onFailure(Throwable exception) {
        imageView.setImageResource(R.drawable.picture_background);
    }
}
