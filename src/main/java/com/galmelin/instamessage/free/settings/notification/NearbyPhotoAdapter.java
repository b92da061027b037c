/*
 * Backs the two-row nearby-photo notification list, row 0 for everyone and row 1 for off. Unlike
 * the message and like lists, it makes no server call. A click stores the chosen value in login
 * preferences and asks LocalPushScheduler to rebuild local notifications. Selection dots ignore
 * the settings screen's updating flag, and the holder's progress bar stays hidden.
 */
package com.galmelin.instamessage.free.settings.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.alert.LocalPushScheduler;

import java.util.HashMap;
import java.util.Map;

class NearbyPhotoAdapter extends BaseAdapter {
  private LayoutInflater inflater;
  final NearbyPhotoNotifications owner;

  public NearbyPhotoAdapter(NearbyPhotoNotifications owner, Context context) {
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
    NearbyPhotoViewHolder holder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.notifications_item, null);
      holder = new NearbyPhotoViewHolder(owner);
      holder.nameView = ((TextView) convertView.findViewById(R.id.tv_notifications_name));
      holder.blueDot = ((ImageView) convertView.findViewById(R.id.iv_blue_point));
      // The progress bar from the shared row layout is bound here, but every bind below sets it
      // invisible.
      holder.progressBar = ((ProgressBar) convertView.findViewById(R.id.pb_notification));
      convertView.setTag(holder);
    } else {
      holder = (NearbyPhotoViewHolder) convertView.getTag();
    }
    if (position == 0) {
      holder.nameView.setText(owner.getContext().getString(R.string.setting_audo_manager_notifications_from_everyone));
    } else if (position == 1) {
      holder.nameView.setText(this.owner.getContext().getString(R.string.setting_audo_manager_notifications_off));
    }

    // There is no updating check here, so the selected row always shows its dot.
    if (position == owner.policy)
    {
      holder.blueDot.setVisibility(View.VISIBLE);
      holder.progressBar.setVisibility(View.INVISIBLE);
    }
    else
    {
      holder.blueDot.setVisibility(View.INVISIBLE);
      holder.progressBar.setVisibility(View.INVISIBLE);
    }

    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        int nearbyPolicy = 1;
        // A click on the row already selected does nothing; clicks are not blocked while the
        // screen is updating.
        if (owner.policy != position)
        {
          if (position == 1) {
            // Nearby values match the other lists, 1 for everyone and 3 for off, so refresh maps
            // them back to rows 0 and 1.
            nearbyPolicy = 3;
          }

          owner.policy = position;
          owner.refresh();
          Map params = new HashMap();
          if (position == 1)
          {
            params.put("Current_Status", "off");
          }
          else
          {
            params.put("Current_Status", "everyone");
          }

          FlurryReporter.logEvent("NearbyPhotoNotification_CurrentStatus", params);
          SharedPreferences.Editor editor = AccountManager.getLoginPreferences().edit();
          editor.putInt("nearbyPolicyValue", nearbyPolicy);
          editor.commit();
          // This refresh runs after the commit, so policy is re-read from the value just stored.
          owner.refresh();
          // Rebuilds scheduled local notifications once the new value is committed.
          LocalPushScheduler.getInstance().refreshLocalPushNotifications();
        }
      }
    });
    return convertView;
  }
}
