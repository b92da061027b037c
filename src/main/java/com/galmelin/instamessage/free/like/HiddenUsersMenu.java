/*
 * A dialog opened from a like-list page whose one text entry closes the dialog and pushes a
 * hidden-users panel onto the page's presenting panel. Taps after the first are filtered through a
 * rapid-call check, and destroy drops any sub-panel it holds before the base teardown runs.
 */
package com.galmelin.instamessage.free.like;

import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.like.hidden.HiddenUsersPanel;
import com.galmelin.instamessage.free.base.AnimatedDialog;
import com.eltevia.navigation.Panel;
import com.eltevia.util.CommonUtils;

public class HiddenUsersMenu extends AnimatedDialog {
	LikeListPage owner;
	private TextView hiddenUsersText;
	private Panel panel;

	HiddenUsersMenu(LikeListPage owner) {
		super(owner.getContext(), R.layout.liker_right_top_menu, R.id.liker_right_top_menu);
		this.owner = owner;
		this.bindCloseListener();
	}

	private void dismissSubPanel() {
		if (panel != null) {
			panel.dismiss();
			panel = null;
		}
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		hiddenUsersText = (TextView) getRootView().findViewById(R.id.tv_hidden_users_list);
		hiddenUsersText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap always passes because the check short-circuits on firstClick.
				// Later taps are dropped while CommonUtils reports a rapid call, so a double tap
				// does not push two panels.
				if (!firstClick && CommonUtils.isRapidCall())
					return;
				firstClick = false;

				dismiss();
				HiddenUsersPanel hiddenUsersPanel = new HiddenUsersPanel(getRootView().getContext());
				owner.findPresentingPanel().pushPage(hiddenUsersPanel, true);
			}
		});
	}

	@Override
	protected void destroy() {
		dismissSubPanel();
		super.destroy();
	}

	boolean firstClick = true;
}
