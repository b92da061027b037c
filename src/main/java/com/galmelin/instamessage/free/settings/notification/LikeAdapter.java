/*
 * Backs the two-row list of like-notification choices, row 0 for everyone and row 1 for off. A row
 * shows its dot when it matches the owner's policy index and no server update is running. A click
 * builds a combined push policy code and hands it to the owner's savePolicy, which sends it to the
 * server and stores the result.
 */
package com.galmelin.instamessage.free.settings.notification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;

import java.util.HashMap;
import java.util.Map;

class LikeAdapter extends BaseAdapter {
  private LayoutInflater inflater;
  final LikeNotifications owner;

  public LikeAdapter(LikeNotifications owner, Context context) {
    this.owner = owner;
    this.inflater = LayoutInflater.from(context);
  }

  @Override
  public int getCount() {
    // Fixed at two rows; the row index doubles as the policy index that LikeNotifications.refresh
    // derives from stored preferences.
    return 2;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    LikeViewHolder holder;
    if (convertView == null) {
      // Views are reused through the tag holder, so the text and dot set below must be set on
      // every call, not only on inflate.
      convertView = inflater.inflate(R.layout.notifications_item, null);
      holder = new LikeViewHolder(this.owner);
      holder.nameView = ((TextView) convertView.findViewById(R.id.tv_notifications_name));
      holder.blueDot = ((ImageView) convertView.findViewById(R.id.iv_blue_point));
      convertView.setTag(holder);
    } else {
      holder = (LikeViewHolder) convertView.getTag();
    }
    if (position == 0) {
      holder.nameView.setText(this.owner.getContext().getString(R.string.setting_audo_manager_notifications_from_everyone));
    } else if (position == 1) {
      holder.nameView.setText(this.owner.getContext().getString(R.string.setting_audo_manager_notifications_off));
    }
    if (position == this.owner.policy) {
      // While a server update runs, no row shows the dot.
      if (this.owner.settings.updating) {
        holder.blueDot.setVisibility(View.INVISIBLE);
      } else {
        holder.blueDot.setVisibility(View.VISIBLE);
      }
    } else {
      holder.blueDot.setVisibility(View.INVISIBLE);
    }
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        int msgPart = 3;
        if ((owner.policy == position) || (owner.settings.updating))
          return;
        LikeAdapter adapter = LikeAdapter.this;
        adapter.owner.previousPolicy = owner.policy;
        owner.policy = position;
        owner.refresh();

        // Stored like values are 1 for everyone and 3 for off; refresh maps them back to rows 0
        // and 1.
        int likePolicy = 1;
        Map params = new HashMap();
        if (position == 1) {
          params.put("Current_Status", "off");
          likePolicy = 3;
        } else {
          params.put("Current_Status", "everyone");
        }
        FlurryReporter.logEvent("LikeNotification_CurrentStatus", params);

        int msgPolicy = AccountManager.getLoginPreferences().getInt("msgPolicyValue", 1);
        // A stored message value of 4 or more would not fit the low two bits, so msgPart keeps its
        // default of 3.
        if (msgPolicy < 4) {
          msgPart = msgPolicy;
        }

        // The message part sits in bits 0-1 and the like part above them: message 3 with like off
        // (3) gives 3 + 12 = 15.
        int policyCode = msgPart + (likePolicy << 2);

        owner.savePolicy(policyCode, likePolicy);
      }
    });
    return convertView;
  }
}
