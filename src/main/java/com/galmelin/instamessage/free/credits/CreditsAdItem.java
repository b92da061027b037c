package com.galmelin.instamessage.free.credits;

import android.view.View;

/**
 * One card of the credits page's ad pager: the layout it shows, an optional text for the card's
 * label and an optional click action.
 */
public class CreditsAdItem {
    public final int layoutId;
    public final String text;
    public final View.OnClickListener clickListener;

    public CreditsAdItem(int layoutId, String text, View.OnClickListener clickListener) {
        this.layoutId = layoutId;
        this.text = text;
        this.clickListener = clickListener;
    }
}
