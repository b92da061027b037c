/*
 * Holds a detail row's value and label views, kept as the row view's tag.
 */
package com.galmelin.instamessage.free.profile.body.edit;

import android.widget.TextView;

class DetailViewHolder {

	final ProfileDetailAdapter adapter;

	TextView valueText;
	TextView labelText;

	DetailViewHolder(ProfileDetailAdapter adapter) {
		this.adapter = adapter;
	}

}
