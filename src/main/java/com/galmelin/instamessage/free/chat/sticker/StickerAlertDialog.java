/*
 * Animated panel that introduces stickers. onCreate wires the go-premium button and a tap anywhere
 * on the root view to their listeners, then fills a paging view with four alert icons. Each icon
 * id becomes the tag of a StickerAlertCell, and page changes are reported through
 * StickerAlertPageListener.
 */
package com.galmelin.instamessage.free.chat.sticker;

import android.content.Context;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.view.IMPageControlViewPager;
import com.eltevia.navigation.AnimatedPanel;
import com.eltevia.navigation.PanelActivity;

import java.util.ArrayList;

public class StickerAlertDialog extends AnimatedPanel {

	private ArrayList iconIds = new ArrayList();

	private IMPageControlViewPager viewPager;

	public StickerAlertDialog(Context context) {
		super(context, R.layout.chat_sticker_alert);
	}

	@Override
	protected void onCreate() {
		super.onCreate();

		this.getRootView().findViewById(R.id.tv_button_gopa).setOnClickListener(new StickerAlertGoPremiumListener(this));

		// The root view listener closes the dialog on any tap that the go-premium button does not
		// consume itself.
		this.getRootView().setOnClickListener(new StickerAlertCloseListener(this));

		iconIds.add(R.drawable.conversation_sticker_alert_icon_1);
		iconIds.add(R.drawable.conversation_sticker_alert_icon_2);
		iconIds.add(R.drawable.conversation_sticker_alert_icon_3);
		iconIds.add(R.drawable.conversation_sticker_alert_icon_4);
		viewPager = (IMPageControlViewPager) this.getRootView().findViewById(R.id.viewPager);
		// The pager starts on page 0 and uses the normal and selected dot drawables for its page
		// control.
		viewPager.init(this, iconIds, 0, StickerAlertCell.class, R.drawable.paexpiredalert_pagecontrol_points_normal, R.drawable.paexpiredalert_pagecontrol_points_selected);
		viewPager.setItemSpacing(PanelActivity.dpToPx(4f), PanelActivity.dpToPx(4f), PanelActivity.dpToPx(4f));
		viewPager.setOnPageChangeListener(new StickerAlertPageListener(this));
	}
}
