/*
 * Base for list pages that queue file downloads by URL and, on destroy, clear the download queue
 * and recycle the list adapter before the base teardown.
 */
package com.galmelin.instamessage.free.base;

import android.content.Context;

import com.eltevia.network.NetworkRequestQueue;
import com.eltevia.network.FileDownloadRequest;
import com.eltevia.view.listview.GroupedAdapter;

public abstract class BaseListPage extends BaseScreen {
    public GroupedAdapter listView;
    public NetworkRequestQueue cache = new NetworkRequestQueue(10);

    public BaseListPage(Context context, int resourceId) {
        super(context, resourceId);
    }

    public void addItem(String url) {
        cache.submit(FileDownloadRequest.create(url, null));
    }

    @Override
    protected void destroy() {
        cache.clear();
        // A subclass must assign listView before destroy runs.
        listView.recycle();
        super.destroy();
    }
}
