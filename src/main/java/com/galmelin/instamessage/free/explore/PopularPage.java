/*
 * Fills the popular tab. The filter from ExplorePage is sent through a PopularCache, and up to 24
 * returned profiles are laid into a four-column grid whose cells load one by one through
 * loadNextProfile. Pausing or destroying the page cancels the cache request, and each refresh
 * outcome is logged to analytics as Success or Fail.
 */
package com.galmelin.instamessage.free.explore;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.UserProfile;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.view.listview.MultiColumnList;

import java.util.ArrayList;
import java.util.HashMap;

public class PopularPage extends ExploreListPage2
{
    private final PopularCache popularCache = new PopularCache();

    PopularPage(ExplorePage host)
    {
        super(host, "Popular");
        // Four columns of cells itemWidth by itemWidth, separated by gridSpacing; every cell is an
        // ExploreCell.
        adapter = new MultiColumnList(host, 4, itemWidth, itemWidth, gridSpacing,
                gridSpacing)
        {
            @Override
            protected Class getPanelClass(int row, int column)
            {
                return ExploreCell.class;
            }
        };
        adapter.setLoader(requestQueue);
        listView.setAdapter(adapter);
    }

    @Override
    protected void fetchData(int offset, final Runnable runnable)
    {
        // A restricted filter sends no request. The refresh state is ended, the dialog shown and
        // runnable run.
        if (!host.getFilter().isUnrestricted()) {
            onDataRefreshed();
            host.showGenderDialog();
            if( runnable != null )
                runnable.run();
            return;
        }
        popularCache.fetch(host.getFilter().toJson(), new ExploreFetchListener()
        {
            @Override
            public void onFailure()
            {
                // A failure still ends the refresh state and runs runnable, as the success path
                // does.
                PopularPage.this.onDataRefreshed();
                if( runnable != null )
                    runnable.run();
                HashMap<String, String> pushLabel = new HashMap<>();
                pushLabel.put("Result", "Fail");
                AnalyticsAgent.getInstance().logEvent("Popular_Refresh", pushLabel);

            }

            @Override
            public void onSuccess(ArrayList<UserProfile> nearbys)
            {
                // Pending requests from the previous load are cancelled and the grid is cleared
                // before the new placeholders go in.
                requestQueue.cancelAll();
                adapter.clearAll();
                // Example: 30 profiles give total 24. Twenty-four null placeholders are added,
                // each loop pass takes one profile off the list for its cell, and the 6 left over
                // replace profiles whose lookup fails.
                int total = Math.min(nearbys.size(), 24);
                ArrayList<UserProfile> temp = new ArrayList<UserProfile>();
                for (int i = 0; i < total; i++)
                {
                    temp.add(null);
                }
                adapter.addItems(0, temp);
                for (int i = 0; i < total; i++)
                {
                    loadNextProfile(0, i, nearbys);
                }
                // The refresh state ends as soon as the cell loads have started, not when they
                // finish.
                PopularPage.this.onDataRefreshed();

                if( runnable != null )
                    runnable.run();
                HashMap<String, String> pushLabel = new HashMap<>();
                pushLabel.put("Result", "Success");
                AnalyticsAgent.getInstance().logEvent("Popular_Refresh", pushLabel);

            }

        });

    }

    @Override
    protected void onRefreshStart() {
        HashMap<String,String> map = new HashMap<>();
        map.put("From", "Popular");
        AnalyticsAgent.getInstance().logEvent("PushRefresh", map);
    }

    @Override
    void pause()
    {
        popularCache.cancel();
        super.pause();
    }

    @Override
    void destroy()
    {
        popularCache.cancel();
        super.destroy();
    }

    @Override
    int getEmptyTextResId()
    {
        return R.string.explore_popular_nodata_oops;
    }

}
