/*
 * Custom layout that hosts the like-notification list and owns its selected row index. refresh
 * derives the index from the stored like value. savePolicy sends a new code to the server, stores
 * the like value only on success, and restores previousPolicy on failure. setSettings must be
 * called before any row is drawn or clicked, since the adapter reads settings.updating.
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

public class LikeNotifications extends LinearLayout {
  private LikeAdapter adapter;
  private ListView listView;
  int policy;
  int previousPolicy;
  NotificationSettings settings;

  public LikeNotifications(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(getContext()).inflate(R.layout.settings_notifications_like, this);
    this.listView = ((ListView) findViewById(R.id.lv_like_notification));
    this.adapter = new LikeAdapter(this, context);
    this.listView.setAdapter(this.adapter);
  }

  final void savePolicy(final int policyCode, final int likePolicy) {
    // A false argument puts the screen into its updating state, showing progress until a callback
    // passes true.
    this.settings.setUpdating(false);
    com.galmelin.instamessage.free.account2.AccountManager.getInstance().updatePushPolicy(policyCode, new PushPolicyCallback() {
      @Override
      public void onSuccess() {
        settings.setUpdating(true);
        SharedPreferences.Editor editor = AccountManager.getLoginPreferences().edit();
        editor.putInt("likePolicyValue", likePolicy);
        editor.commit();
        refresh();
      }

      @Override
      public void onFailure() {
        LikeNotifications.this.setClickable(true);
        // previousPolicy was saved by the adapter just before the click changed policy.
        policy = previousPolicy;
        settings.setUpdating(true);
        refresh();
      }
    });
  }

  public void refresh() {
    // A stored 1 maps to row 0 and a 3 to row 1 (3 - 1 = 2, capped below); an absent value
    // defaults to 1, which gives row 0.
    this.policy = (-1 + AccountManager.getLoginPreferences().getInt("likePolicyValue", 1));
    if (this.policy > 1)
      this.policy = 1;
    this.adapter.notifyDataSetChanged();
  }

  public void setSettings(NotificationSettings settings) {
    this.settings = settings;
  }
}
