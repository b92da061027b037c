/*
 * Holds the header appearance settings that PanelHeader reads in applyStyle and getHeight;
 * headerHeight is in dp and defaults to 50, and titleTextSize defaults to 24.
 */
package com.eltevia.navigation;

public class PanelStyle {
	int headerBackgroundColor;
	int headerBackgroundResource;
	int headerHeight;
	int iconResource;
	int titleShadowColor;
	float titleShadowDx;
	float titleShadowDy;
	float titleShadowRadius;
	int titleTextColor;
	int titleTextSize;

	public PanelStyle() {
		this.headerHeight = 50;
		this.headerBackgroundColor = -3355444;
		this.headerBackgroundResource = 0;
		this.iconResource = 0;
		this.titleTextSize = 24;
		this.titleTextColor = -16777216;
		this.titleShadowRadius = 0.0f;
		this.titleShadowDx = 0.0f;
		this.titleShadowDy = 0.0f;
		this.titleShadowColor = 0;
	}

	public void setHeaderBackgroundColor(final int headerBackgroundColor) {
		this.headerBackgroundColor = headerBackgroundColor;
		// Clears the resource so that applyStyle, which prefers a positive resource, uses this
		// colour.
		this.headerBackgroundResource = 0;
	}

	public void setIconResource(final int iconResource) {
		this.iconResource = iconResource;
	}

	public void setTitleTextSize(final int titleTextSize) {
		this.titleTextSize = titleTextSize;
	}

	public void setTitleTextColor(final int titleTextColor) {
		this.titleTextColor = titleTextColor;
	}
}
