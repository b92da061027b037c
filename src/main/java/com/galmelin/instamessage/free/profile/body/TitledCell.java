/*
 * Serves as a base for profile cells: it inflates a shared title frame, appends a subclass layout
 * into it and sets the title text. It also gives subclasses helpers that make the title editable
 * and toggle a "new" badge.
 */
package com.galmelin.instamessage.free.profile.body;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.eltevia.navigation.Panel;

public class TitledCell extends Panel {
    protected final View contentView;

    public TitledCell(Context context, int layoutId, String title) {
        super(context, R.layout.profile_body_cell_title);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(layoutId, getRootView());
        // Inflating with the root attaches the layout as its last child, so that child is taken as
        // contentView, the view subclasses attach their tap handling to.
        contentView = getRootView().getChildAt(getRootView().getChildCount() - 1);
        TextView titleView = (TextView) getRootView().findViewById(R.id.tv_cell_title);
        titleView.setText(title);
        newBadge = getRootView().findViewById(R.id.iv_new);
    }

    private final View newBadge;

    /**
     * A non-null listener shows the edit icon and a pressed-state background; null hides the icon,
     * clears the background and removes the click handler.
     */
    protected void setTitleClickListener(View.OnClickListener listener) {
        View titleView = getRootView().findViewById(R.id.title_layout);
        View editButton = getRootView().findViewById(R.id.iv_editbutton);
        if (listener != null) {
            editButton.setVisibility(View.VISIBLE);
            titleView.setBackgroundResource(R.drawable.selector_edit_color);
        } else {
            editButton.setVisibility(View.GONE);
            titleView.setBackgroundResource(0);
        }
        titleView.setOnClickListener(listener);
    }

    protected void setNewBadgeVisible(boolean show) {
        newBadge.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
