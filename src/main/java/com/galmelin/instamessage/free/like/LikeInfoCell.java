/*
 * Fills the three tip lines of the like-plus info page from the Tip list of the remote-config
 * LikePlus entry. The bound tag itself is never read.
 */
package com.galmelin.instamessage.free.like;

import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.eltevia.navigation.Panel;
import com.eltevia.view.ViewWrapper;

import java.util.ArrayList;
import java.util.Map;

public class LikeInfoCell extends ViewWrapper {

	private TextView[] tipViews = new TextView[3];
	
	public LikeInfoCell(Panel host) {
		super(host, R.layout.likeplus_input_infocell);
		tipViews[0] = (TextView) getView().findViewById(R.id.likeplus_input_info_1);
		tipViews[1] = (TextView) getView().findViewById(R.id.likeplus_input_info_2);
		tipViews[2] = (TextView) getView().findViewById(R.id.likeplus_input_info_3);
	}

	@Override
	public void setTag(Object o) {
		super.setTag(o);
		ArrayList<Map<String, Object>> tip_list = null;
		// Any failure reading the config, such as a missing map or a wrong type, returns early and
		// leaves all three labels as they were.
		try {
			Map<String, Object> likePlusConfig = RemoteConfigReader.getMap("LikePlus");
			tip_list = (ArrayList<Map<String, Object>>) likePlusConfig.get("Tip");
		} catch (Exception e) {
			return;
		}
		
		// Each tip is set on its own, so a short or missing list writes only the entries that
		// exist and the remaining labels keep their text.
		for(int i=0; i<3; i++) {
			try {
				Map<String, Object> tip = tip_list.get(i);
				tipViews[i].setText(RemoteConfigReader.getString(tip, "Text", ""));
			} catch (Exception e) {
			}
		}
	}

}
