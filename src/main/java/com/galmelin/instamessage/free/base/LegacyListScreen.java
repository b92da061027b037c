/*
 * Deprecated list screen that queues URL downloads, with or without a response listener. It
 * refreshes its adapter each time it is shown, and on destroy it clears the queue and releases the
 * adapter's items.
 */
package com.galmelin.instamessage.free.base;

import java.util.ArrayList;

import android.content.Context;

import com.galmelin.instamessage.free.view.PanelListAdapter;
import com.eltevia.network.NetworkRequestQueue;
import com.eltevia.network.FileDownloadRequest;
import com.eltevia.network.ResponseListener;

@Deprecated
public abstract class LegacyListScreen extends BaseScreen {
	public final NetworkRequestQueue cache = new NetworkRequestQueue(10);
	/**
	 * Must be assigned before the screen is shown or destroyed, because onShowing, getItems and
	 * destroy use it without a null check.
	 */
	public PanelListAdapter adapter;
	public LegacyListScreen(Context context, int resource) {
		super(context, resource);
	}
	public void addMessage(String url, ResponseListener listener){
		cache.submit(FileDownloadRequest.create(url, listener));
	}
	public void addMessage(String url){
		cache.submit(FileDownloadRequest.create(url, null));
	}
	@Override
	protected void onShowing()
	{
		adapter.notifyDataSetChanged();
	}

	public ArrayList getItems()
	{
		return this.adapter.getCreatedItems();
	}

	@Override
	protected void destroy() {
		cache.clear();
		adapter.releaseAll();
		super.destroy();
	}
}
