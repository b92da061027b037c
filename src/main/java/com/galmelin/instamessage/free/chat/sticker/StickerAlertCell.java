/*
 * Cell for the sticker alert pager that shows, in its image view, the drawable whose Integer
 * resource id is set as its tag; a tag of any other type fails the cast.
 */
package com.galmelin.instamessage.free.chat.sticker;

import android.widget.ImageView;

import com.galmelin.instafriends.R;
import com.eltevia.navigation.Panel;
import com.eltevia.view.ViewWrapper;

public class StickerAlertCell extends ViewWrapper {

	private ImageView image;

	public StickerAlertCell(Panel parentPanel) {
		super(parentPanel, R.layout.chat_sticker_alert_cell);
		image = (ImageView) this.getView().findViewById(R.id.imageview);
	}

	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		image.setImageResource((Integer) tag);
	}

}
