/*
 * Caches the label, selection dot and progress bar of one nearby-photo row, stored as its view's
 * tag.
 */
package com.galmelin.instamessage.free.settings.notification;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

class NearbyPhotoViewHolder {
  ImageView blueDot;
  ProgressBar progressBar;
  TextView nameView;
  final NearbyPhotoNotifications owner;

  NearbyPhotoViewHolder(NearbyPhotoNotifications owner) {
    this.owner = owner;
  }
}
