/*
 * Caches the name label and selection dot of one like row, kept as its view's tag.
 */
package com.galmelin.instamessage.free.settings.notification;

import android.widget.ImageView;
import android.widget.TextView;

class LikeViewHolder {
  ImageView blueDot;
  TextView nameView;
  final LikeNotifications owner;

  LikeViewHolder(LikeNotifications owner) {
    this.owner = owner;
  }
}
