/*
 * Notified by RecycleBin each time a view is added to its scrap lists.
 */
package com.galmelin.instamessage.free.view;

import android.view.View;

public interface OnScrapViewAddedListener {
	public void onScrapViewAdded(View view);
}
