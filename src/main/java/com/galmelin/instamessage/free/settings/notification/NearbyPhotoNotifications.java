/*
 * Custom layout that shows the nearby-photo notification list and holds its selected row index,
 * which refresh derives from the stored nearbyPolicyValue. Its adapter writes that preference
 * itself, so this class only reads it and redraws.
 */
package com.galmelin.instamessage.free.settings.notification;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;

public class NearbyPhotoNotifications extends LinearLayout {
  private NearbyPhotoAdapter adapter;
  private ListView listView;
  int policy;
  private NotificationSettings settings;

  public NearbyPhotoNotifications(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(getContext()).inflate(R.layout.settings_notifications_nearbyphoto, this);
    this.listView = ((ListView) findViewById(R.id.lv_message_notification));
    this.adapter = new NearbyPhotoAdapter(this, context);
    this.listView.setAdapter(this.adapter);
  }

  public void refresh() {
    // Same mapping as the other lists: a stored 1 gives row 0, and a 3 gives row 1 after capping
    // at 1.
    this.policy = (-1 + AccountManager.getLoginPreferences().getInt("nearbyPolicyValue", 1));
    if (this.policy > 1)
      this.policy = 1;
    this.adapter.notifyDataSetChanged();
  }

  public void setSettings(NotificationSettings settings) {
    this.settings = settings;
  }
}
