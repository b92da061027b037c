/*
 * Supplies the rows of the basic-info list, drawing each row's label and value from the edit
 * activity's pending fields rather than from the items. Each item only carries a "number" that
 * picks the row kind: 0 is gender, 1 is birthday and 2 is city. Calling notifyDataSetChanged after
 * a field changes redraws the values.
 */
package com.galmelin.instamessage.free.profile.body.edit;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmelin.instafriends.R;

import java.util.List;

public class ProfileDetailAdapter extends BaseAdapter {

	// data context
	final BasicInfoEditActivity activity;
	private LayoutInflater inflater;
	private List items;

	public ProfileDetailAdapter(BasicInfoEditActivity activity, Context context, List items) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DetailViewHolder vh; // view holder
		// Row views are reused: a new view gets a holder stored as its tag, and a recycled view
		// gets its holder back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.profile_detail_item, null);
			vh = new DetailViewHolder(this);
			vh.valueText = (TextView) convertView.findViewById(R.id.tv_detail_content);
			vh.labelText = (TextView) convertView.findViewById(R.id.tv_detail_name);
			convertView.setTag(vh);
		} else {
			vh = (DetailViewHolder) convertView.getTag();
		}

		ContentValues item = (ContentValues) items.get(position);
		int number = item.getAsInteger("number");

		if (0 == number) {
			/* gender */
			if (!TextUtils.isEmpty(activity.gender)) {
				if (activity.gender.equals("m")) {
				    vh.valueText.setText(parent.getContext().getString(R.string.profile_data_male));
				} else {
				    vh.valueText.setText(parent.getContext().getString(R.string.profile_data_female));
				}
			} else {
			    vh.valueText.setText(parent.getContext().getString(R.string.profile_data_not_specified));
			}
			vh.labelText.setText(parent.getContext().getString(R.string.profile_data_gender));
		}

		// The birthday and city rows show their prepared text, or not specified when that text is
		// null or empty.
		if (1 == number) {
			/* birthday */
			if (!TextUtils.isEmpty(activity.birthdayText)) {
			    vh.valueText.setText(activity.birthdayText);
			} else {
			    vh.valueText.setText(parent.getContext().getString(R.string.profile_data_not_specified));
			}
			vh.labelText.setText(parent.getContext().getString(R.string.profile_data_birthday));
		}

		if (2 == number) {
			/* city */
			if (!TextUtils.isEmpty(activity.locationText)) {
			    vh.valueText.setText(activity.locationText);
			} else {
			    vh.valueText.setText(parent.getContext().getString(R.string.profile_data_not_specified));
			}
			vh.labelText.setText(parent.getContext().getString(R.string.profile_data_city));
		}

		return convertView;
	}
}
