/*
 * Builds a panel's header bar as a row with three parts: a left slot for an icon or custom view, a
 * title that fills the remaining width and ellipsizes, and a right slot for extra views. The
 * PanelStyle given at construction sets colours, text and height, and applyStyle re-applies it.
 * showBackButton wires the left icon to dismiss the owning panel, or that panel's parent when the
 * panel is the root page of its page stack.
 */
package com.eltevia.navigation;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltevia.util.CommonUtils;

public class PanelHeader {
	 /**
	  * Owning panel, set from outside; the back button does nothing while it is null.
	  */
	 Panel panel;
	final ViewGroup rootView;
	private final LinearLayout leftContainer;
	private final LinearLayout rightContainer;
	private final TextView titleView;
	private final PanelStyle style;
	/**
	 * Whatever setLeftView last placed; setIconResource changes it only when it is an ImageView.
	 */
	private View iconView;

	PanelHeader(final Context context, final PanelStyle style) {
		this.style = style;
		this.rootView = new LinearLayout(context);
		this.rootView.setClickable(true);
		this.leftContainer = new LinearLayout(context);
		this.leftContainer.setOrientation(0);
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
		layoutParams.gravity = 16;
		this.rootView.addView(this.leftContainer, layoutParams);
		this.titleView = new TextView(context);
		this.titleView.setSingleLine();
		this.titleView.setEllipsize(TextUtils.TruncateAt.END);
		this.titleView.getPaint().setFakeBoldText(true);
		this.titleView.setGravity(3);
		// Width 0 with weight 1 lets the title fill the space left between the two side
		// containers.
		final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, -2, 1.0f);
		layoutParams2.gravity = 16;
		// 10 dp on each side of the title, converted with the current display density.
		final int dpToPx = PanelActivity.dpToPx(10.0f);
		layoutParams2.rightMargin = dpToPx;
		layoutParams2.leftMargin = dpToPx;
		this.rootView.addView(this.titleView, layoutParams2);
		this.rightContainer = new LinearLayout(context);
		this.rightContainer.setOrientation(0);
		final LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-2, -2);
		layoutParams5.gravity = 16;
		this.rootView.addView(this.rightContainer, layoutParams5);
		// iconView is still null at this point, so the icon step in applyStyle changes nothing.
		this.applyStyle();
	}

	public int getHeight() {
		// Converted from dp on each call, so it follows the latest display metrics.
		return PanelActivity.dpToPx(this.style.headerHeight);
	}

	public void setIconButton(final View.OnClickListener onClickListener) {
		final ImageView imageView = new ImageView(this.rootView.getContext());
		imageView.setImageResource(this.style.iconResource);
		this.setLeftView(imageView);
		this.iconView.setOnClickListener(onClickListener);
	}

	public void setTitle(final String text) {
		this.titleView.setText(text);
	}

	public void setLeftView(final View iconView) {
		this.iconView = iconView;
		// Replaces any earlier left view; only one is kept.
		this.leftContainer.removeAllViews();
		this.leftContainer.addView(this.iconView);
	}

	public void setBackgroundColor(final int backgroundColor) {
		this.rootView.setBackgroundColor(backgroundColor);
	}

	public void applyStyle() {
		// A positive background resource takes precedence over the colour.
		if (this.style.headerBackgroundResource > 0) {
			this.rootView.setBackgroundResource(this.style.headerBackgroundResource);
		} else {
			this.rootView.setBackgroundColor(this.style.headerBackgroundColor);
		}
		this.setIconResource(this.style.iconResource);
		this.titleView.setTextSize(1, this.style.titleTextSize);
		this.titleView.setTextColor(this.style.titleTextColor);
		this.titleView.setShadowLayer(this.style.titleShadowRadius, this.style.titleShadowDx, this.style.titleShadowDy, this.style.titleShadowColor);
	}

	public void addRightView(final View view) {
		this.rightContainer.addView(view);
	}

	public void setBackgroundResource(final int backgroundResource) {
		this.rootView.setBackgroundResource(backgroundResource);
	}

	public void showBackButton() {
		setIconButton(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Returns early when CommonUtils.isRapidCall reports true.
				if (CommonUtils.isRapidCall()) {
					return;
				}
				if (panel == null) {
					return;
				}
				final PageStack presentingPanel = panel.findPresentingPanel();
				if (presentingPanel == null) {
					return;
				}
				// For the root page of the presenting stack, the parent panel is dismissed instead
				// of the page itself; any other page dismisses only itself.
				if (presentingPanel.getRootPage() == panel) {
					panel.getParentPanel().dismissPanel(true);
				} else {
					panel.dismissPanel(true);
				}
			}
		});
	}

	public void setIconResource(final int resourceId) {
		if (this.iconView != null && this.iconView instanceof ImageView) {
			((ImageView) this.iconView).setImageResource(resourceId);
		}
	}
}
