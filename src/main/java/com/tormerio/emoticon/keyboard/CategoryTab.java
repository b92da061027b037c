/*
 * Builds the tab-bar button for one emoticon group: a horizontal row that holds the group icon and
 * its display name, each centered in its own RelativeLayout. The root view is tagged with the page
 * index, and EmoticonPanel reads that tag back in its click listener to pick the page. Clicks go
 * through a fixed inner listener to whatever listener was last set, so setOnClickListener may be
 * called after construction. setSelected swaps the background color and the icon between the
 * normal and selected forms.
 */
package com.tormerio.emoticon.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormerio.emoticon.EmoticonGroup;
import com.tormerio.emoticon.EmoticonUtils;

public class CategoryTab {
	private Context context;

	private LinearLayout rootLayout;
	private EmoticonGroup category;
	View.OnClickListener clickListener;
	private ImageView iconView;

	private TextView labelView;

	public CategoryTab(Context context, int index, EmoticonGroup category) {
		this.category = category;
		this.context = context;
		rootLayout = new LinearLayout(this.context);
		rootLayout.setOrientation(LinearLayout.HORIZONTAL);
		rootLayout.setGravity(Gravity.CENTER);

		RelativeLayout iconLayout = new RelativeLayout(this.context);
		RelativeLayout labelLayout = new RelativeLayout(this.context);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		iconLayout.setLayoutParams(layoutParams);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		labelParams.gravity = Gravity.CENTER;
		// Leaves a 4 dp gap between the icon and the label.
		labelParams.setMargins(
				EmoticonUtils.dpToPx(this.context, 4),
				0,
				0,
				0);
		labelLayout.setLayoutParams(labelParams);

		iconView = new ImageView(this.context);
		iconView.setBackgroundDrawable(category.typeInfo.getIcon());
		// -2 is WRAP_CONTENT for both dimensions; the icon is centered in its wrapper.
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(-2, -2);
		iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		iconView.setLayoutParams(iconParams);
		iconLayout.addView(iconView);

		labelView = new TextView(this.context);
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		labelView.setText(category.typeInfo.getDisplayName());
		// Reuses the wrap-content, centered params of the icon wrapper.
		labelView.setLayoutParams(layoutParams);
		labelLayout.addView(labelView);

		rootLayout.addView(iconLayout);
		rootLayout.addView(labelLayout);

		// The index is stored as an Integer tag; EmoticonPanel turns it back into a page index
		// with Integer.parseInt(tag.toString()).
		rootLayout.setTag(index);
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Null until setOnClickListener is called; clicks before then are ignored.
				if (CategoryTab.this.clickListener != null) {
					CategoryTab.this.clickListener.onClick(view);
				}
			}
		});
	}

	public LinearLayout getView() {
		return rootLayout;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

	/**
	 * Selected tabs get the darker gray background and the selected icon; unselected tabs get the
	 * near-white background and the normal icon.
	 */
	public void setSelected(boolean selected) {
		if (selected) {
			rootLayout.setBackgroundColor(Color.parseColor("#dbdbdb"));
			iconView.setBackgroundDrawable(category.typeInfo.getSelectedIcon());
		} else {
			rootLayout.setBackgroundColor(Color.parseColor("#f9f9f9"));
			iconView.setBackgroundDrawable(category.typeInfo.getIcon());
		}
	}

}
