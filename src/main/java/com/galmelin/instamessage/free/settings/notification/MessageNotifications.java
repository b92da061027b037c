/*
 * Custom layout that holds the message-notification list and its selected row index. savePolicy
 * shows the shared progress state and sends the code to the server. On success it stores
 * msgPolicyValue and redraws; on failure it puts back previousPolicy and redraws. refresh turns
 * the stored message value into a row index.
 */
package com.galmelin.instamessage.free.settings.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account2.PushPolicyCallback;

public class MessageNotifications extends LinearLayout {
  private MessageAdapter adapter;
  private ListView listView;
  int policy;
  int previousPolicy;
  NotificationSettings settings;

  public MessageNotifications(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(getContext()).inflate(R.layout.settings_notifications_message, this);
    this.listView = ((ListView) findViewById(R.id.lv_message_notification));
    this.adapter = new MessageAdapter(this, context);
    this.listView.setAdapter(this.adapter);
  }

  final void savePolicy(final int policyCode, final int msgPolicy) {
    // False means work has started: the settings screen shows progress, and its adapters ignore
    // clicks until a callback passes true.
    this.settings.setUpdating(false);
    com.galmelin.instamessage.free.account2.AccountManager.getInstance().updatePushPolicy(policyCode, new PushPolicyCallback() {
      @Override
      public void onSuccess() {
        settings.setUpdating(true);
        SharedPreferences.Editor editor = AccountManager.getLoginPreferences().edit();
        editor.putInt("msgPolicyValue", msgPolicy);
        editor.commit();
        refresh();
      }

      @Override
      public void onFailure() {
        settings.setUpdating(true);
        policy = previousPolicy;
        refresh();
      }
    });
  }

  public void refresh() {
    // A stored 1 gives row 0, and 2 or 3 give row 1 after capping; a stored 0 gives -1, which
    // matches no row, so no dot shows.
    this.policy = (-1 + AccountManager.getLoginPreferences().getInt("msgPolicyValue", 1));
    if (this.policy > 1)
      this.policy = 1;
    this.adapter.notifyDataSetChanged();
  }

  public void setSettings(NotificationSettings settings) {
    this.settings = settings;
  }
}
