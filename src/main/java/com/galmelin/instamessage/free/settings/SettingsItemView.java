/*
 * Displays one SettingsItem as a row inflated from R.layout.settings_item. Binding happens in
 * setTag, which fills the title, shows the description only when it has text, and shows the "new"
 * tag when the item's isEnabled is true.
 */
package com.galmelin.instamessage.free.settings;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.eltevia.navigation.Panel;
import com.eltevia.view.ViewWrapper;

public class SettingsItemView extends ViewWrapper {
    TextView newTagView;
    TextView titleView;
    TextView describeView;

    /**
     * The superclass inflates the layout, so getView() is ready for the lookups below.
     */
    public SettingsItemView(Panel panel) {
        super(panel, R.layout.settings_item);
        describeView = (TextView) getView().findViewById(R.id.tv_settings_item_describe);
        newTagView = (TextView) getView().findViewById(R.id.tv_is_new);
        titleView = (TextView) getView().findViewById(R.id.tv_settings_item_title);
    }

    @Override
    public void setTag(Object tag) {
        // The tag must be a SettingsItem, or the cast throws a ClassCastException.
        SettingsItem item = (SettingsItem) tag;
        titleView.setText(item.title);

        // TextUtils.isEmpty treats both null and "" as empty, so either one collapses the
        // description line with GONE.
        if (TextUtils.isEmpty(item.description)) {
            describeView.setVisibility(View.GONE);
        } else {
            describeView.setVisibility(View.VISIBLE);
            describeView.setText(item.description);
        }

        if (item.isEnabled()) {
            newTagView.setVisibility(View.VISIBLE);
        } else {
            newTagView.setVisibility(View.GONE);
        }
    }

}
