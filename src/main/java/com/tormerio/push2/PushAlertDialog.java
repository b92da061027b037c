/*
 * Builds a non-cancelable alert with up to three buttons and reports the chosen button's action
 * code to a callback. The constructor attaches each label to a platform button slot in a fixed
 * order. After the buttons exist, show() tags each one with its list index. onClick reads that tag
 * back and passes the matching entry of the actions list to the callback.
 */
package com.tormerio.push2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import java.util.ArrayList;

public class PushAlertDialog extends AlertDialog implements
		DialogInterface.OnClickListener {

	private AlertCallback callback;
	private ArrayList buttonLabels;
	private ArrayList buttonActions;
	/**
	 * Slot order by label index: index 0 goes to BUTTON2, 1 to BUTTON3 and 2 to BUTTON1. At most
	 * three labels are supported.
	 */
	private int[] buttonCodes = { DialogInterface.BUTTON2,
			DialogInterface.BUTTON3, DialogInterface.BUTTON1 };

	//for alert to work normally, all the information should be not null at least the button labels part.
	public PushAlertDialog(Context context, String title, String text,
			int icon, ArrayList labels, ArrayList actions,
			AlertCallback callback) {
		super(context);
		AlertState.alertShowing = true;
		this.callback = callback;
		this.setIcon(icon);
		this.setTitle(title);
		this.setMessage(text);
		this.setCancelable(false);
		buttonLabels = labels;
		buttonActions = actions;
		if (buttonLabels == null) {
			return;
		}
		for (int i = 0; i < labels.size(); i++) {
			this.setButton(buttonCodes[i], (CharSequence) labels.get(i), this);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Button button = this.getButton(which);
		// The tag is the label index set in show(). It also indexes buttonActions, so the two
		// lists must line up entry by entry.
		int rtWhich = (Integer) button.getTag();

		callback.onActionSelected((Integer) buttonActions.get(rtWhich));
		dismiss();
	}

	@Override
	public void show() {
		super.show();

		// Tags are set after super.show() because AlertDialog creates its button views only when
		// the dialog is first shown.
		for (int i = 0; i < this.buttonLabels.size(); i++) {
			Button buttonx = this.getButton(buttonCodes[i]);
			buttonx.setTag(i);
		}
	}

}
