/*
 * Backs the two-row message-notification list, row 0 for everyone and row 1 for off, and mirrors
 * the like list with the bit roles swapped. A row shows its dot when it matches the owner's policy
 * and no update is running. A click builds the combined push code from the chosen message value
 * and the stored like value, then hands it to the owner's savePolicy.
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

class MessageAdapter extends BaseAdapter {
  private LayoutInflater inflater;
  final MessageNotifications owner;

  public MessageAdapter(MessageNotifications owner, Context context) {
    this.owner = owner;
    this.inflater = LayoutInflater.from(context);
  }

  @Override
  public int getCount() {
    return 2;
  }

  @Override
  public Object getItem(int position) {
    return owner.getChildAt(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    MessageViewHolder holder;
    if (convertView == null) {
      // Reused views carry their holder as the tag, so the text and dot visibility are reset on
      // each call.
      convertView = inflater.inflate(R.layout.notifications_item, null);
      holder = new MessageViewHolder(owner);
      holder.nameView = ((TextView) convertView.findViewById(R.id.tv_notifications_name));
      holder.blueDot = ((ImageView) convertView.findViewById(R.id.iv_blue_point));
      convertView.setTag(holder);
    } else {
      holder = (MessageViewHolder) convertView.getTag();
    }
    if (position == 0) {
      holder.nameView.setText(this.owner.getContext().getString(R.string.setting_audo_manager_notifications_from_everyone));
    } else if (position == 1) {
      holder.nameView.setText(this.owner.getContext().getString(R.string.setting_audo_manager_notifications_off));
    }
    if (position == owner.policy) {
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
        int likePart = 3;
        // Ignores a click on the current row and any click during a server update.
        if ((owner.policy == position) || (owner.settings.updating))
          return;
        owner.previousPolicy = owner.policy;
        owner.policy = position;
        owner.refresh();

        int msgPolicy = 1;
        Map params = new HashMap();
        if (position == 1) {
          params.put("Current_Status", "off");
          // Message values are 1 for everyone and 3 for off.
          msgPolicy = 3;
        } else {
          params.put("Current_Status", "everyone");
        }
        FlurryReporter.logEvent("MessageNotification_CurrentStatus", params);

        int likePolicy = AccountManager.getLoginPreferences().getInt("likePolicyValue", 1);
        // A stored like value of 4 or more is replaced by 3 rather than shifted in as it is.
        if (likePolicy < 4) {
          likePart = likePolicy;
        }
        // The like part is shifted above the two message bits: like 1 with message off (3) gives 4
        // + 3 = 7, which loadPolicy splits back into 1 and 3.
        int policyCode = (likePart << 2) + msgPolicy;
        owner.savePolicy(policyCode, msgPolicy);
      }
    });
    return convertView;
  }
}
