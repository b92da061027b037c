/*
 * Callback that receives the new and previous page on each selection.
 */
package com.tormerio.emoticon.keyboard;

public abstract interface PageChangeListener {

	public abstract void onPageChanged(CategoryPage currentPage, CategoryPage previousPage);
}
