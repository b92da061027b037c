package com.galmelin.instamessage.free.credits;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.eltevia.navigation.Panel;
import com.eltevia.view.ViewWrapper;

/**
 * Page of the credits ad pager. Each CreditsAdItem brings its own layout, so the cell starts empty
 * and inflates the item's layout when the item is set. The item's text, when there is one, goes
 * into the layout's tv_credits_ad_text, and its click action is set on the whole card.
 */
public class CreditsAdCell extends ViewWrapper {

    public CreditsAdCell(Panel host) {
        super(host);
    }

    @Override
    public void setTag(Object data) {
        super.setTag(data);
        CreditsAdItem item = (CreditsAdItem) data;
        ViewGroup container = (ViewGroup) getView();
        container.removeAllViews();
        View card = LayoutInflater.from(getContext()).inflate(item.layoutId, container, false);
        container.addView(card);
        TextView textView = (TextView) card.findViewById(R.id.tv_credits_ad_text);
        if (textView != null && item.text != null) {
            textView.setText(item.text);
        }
        card.setOnClickListener(item.clickListener);
    }
}
