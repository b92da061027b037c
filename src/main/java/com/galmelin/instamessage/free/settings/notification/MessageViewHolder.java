/*
 * Caches the name label and selection dot of one message row, stored as its view's tag.
 */
package com.galmelin.instamessage.free.settings.notification;

import android.widget.ImageView;
import android.widget.TextView;

class MessageViewHolder {
  ImageView blueDot;
  TextView nameView;
  final MessageNotifications owner;

  MessageViewHolder(MessageNotifications owner) {
    this.owner = owner;
  }
}
