/*
 * Explore list page that fetches profiles through LbsOffConfig and lays them out in a four-column
 * list with two groups, recent-online (group 0) and nearby (group 1). Prompt cells at fixed
 * positions offer to open the system location settings. fetchData adds placeholders to the groups
 * and loads the visible ones one by one, and every path through it ends in onDataRefreshed. A
 * two-key ThresholdTask shows the LbsOffTip banner only after "DataReady" from onDataRefreshed and
 * "Show" from onHide are both present; onRecycle withdraws "Show".
 */
package com.galmelin.instamessage.free.explore;

import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.Logger;
import com.eltevia.events.ThresholdTask;
import com.eltevia.view.FinishListener;
import com.eltevia.view.Gravity;
import com.eltevia.view.OffsetType;
import com.eltevia.view.ViewAnimator;
import com.eltevia.view.listview.MultiColumnList;

import java.util.ArrayList;
import java.util.HashMap;

public class LbsOffView extends ExploreListPage2
{
    /**
     * Built at most once; the null check in showTip stops a second banner from being created.
     */
    private LbsOffTip tipView;

    private final LbsOffConfig config = new LbsOffConfig();

    /**
     * Random count for the nearby prompt, chosen on first use and then kept, so the text stays the
     * same on later bindings.
     */
    int moreNearbyCount = 0;

    // Shows the tip once both "DataReady" and "Show" have been added
    private final ThresholdTask refreshTask = new ThresholdTask(2)
    {
        @Override
        public void run()
        {
            showTip();
        }
    };

    LbsOffView(final ExplorePage explorePage)
    {
        super(explorePage, "LBSOff");
        adapter = new MultiColumnList(explorePage, 4, itemWidth, itemWidth, gridSpacing, gridSpacing)
        {
            @Override
            protected Class getPanelClass(int group, int position)
            {
                return RecentOnlineCell.class;
            }

            @Override
            protected View getExtraView(final int group, int position, View convertView)
            {
                // Prompt cells go at position 1 of group 0 and position 4 of group 1; every other
                // position gets null.
                if (group == 0 && position == 1 || group == 1 && position == 4)
                {
                    View view = LayoutInflater.from(explorePage.getContext()).inflate(R.layout.lbsoff_turn_on_location, null);
                    view.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            explorePage.getHost().showAlertDialog(0, R.string.explore_lbsoff_open_location, R.string.explore_lbsoff_open_location_cancel, R.string.explore_lbsoff_open_location_ok,
                                    null, new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            explorePage.getHost().startActivityForResult(intent, 1);
                                        }
                                    }, null);

                            // Logs which prompt opened the dialog: the recent-online one for group
                            // 0, the nearby one for group 1.
                            if (group == 0)
                                AnalyticsAgent.getInstance().logEvent("RecentOnline_Mask_Alert_Show");
                            else if (group == 1)
                                AnalyticsAgent.getInstance().logEvent("Nearby_Mask_Alert_Show");
                        }
                    });

                    View rowLayout = view.findViewById(R.id.rowLayout);
                    ViewGroup.LayoutParams params = rowLayout.getLayoutParams();
                    params.height = LbsOffView.this.itemWidth;
                    rowLayout.setLayoutParams(params);

                    TextView textView = (TextView) view.findViewById(R.id.textView);
                    if (group == 0)
                        textView.setText(R.string.explore_lbsoff_more_online);
                    else
                    {

                        if (moreNearbyCount == 0)
                            moreNearbyCount = 100 + (int) (Math.random() * 100);
                        // Substitutes the literal "%1" in the string resource instead of
                        // formatting with arguments.
                        textView.setText(explorePage.getContext().getString(R.string.explore_lbsoff_more_nearby).replace("%1", String.valueOf(moreNearbyCount)));
                    }

                    return view;
                } else
                    return null;
            }
        };
        adapter.setLoader(requestQueue);
        adapter.addHeaderView(createGroupHeader(R.string.explore_listview_group_recentonline));
        adapter.addHeaderView(createGroupHeader(R.string.explore_listview_group_nearby));
        listView.setAdapter(adapter);
    }

    // Add placeholder first, then load profile one by one
    final void addRows(int group, int visibleRows, int invisibleRows, ArrayList recordSet)
    {
        for (int i = 0; i < visibleRows; i++)
        {
            // Each visible slot gets a null placeholder first, then loadNextProfile is asked to
            // fill slot i of the group from recordSet.
            adapter.addItem(group, null);
            loadNextProfile(group, i, recordSet);
        }
        // for invisible placeholder
        for (int i = visibleRows; i < visibleRows + invisibleRows; i++)
        {
            // Invisible slots stay null; nothing here loads them.
            adapter.addItem(group, null);
        }
    }

    final void showTip()
    {
        if (tipView == null)
        {
            Logger.log("ShowTip");
            tipView = new LbsOffTip(this, rootView.getContext());
            host.addSubPanel(tipView, rootView);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tipView.getRootView().getLayoutParams();
            // The banner starts one tipHeight above its slot, then the banner and the list both
            // slide down by tipHeight over 500 ms, so the list ends just below the banner.
            layoutParams.topMargin = -tipView.tipHeight;
            tipView.getRootView().setLayoutParams(layoutParams);
            ViewAnimator tipAnimator = new ViewAnimator(tipView.getRootView(), 500);
            tipAnimator.setOffsetY(tipView.tipHeight, Gravity.ORIGIN, OffsetType.RELATIVE);
            host.addViewHandler(tipAnimator);

            ViewAnimator listAnimator = new ViewAnimator(listView, 500);
            listAnimator.setOffsetY(tipView.tipHeight, Gravity.ORIGIN, OffsetType.RELATIVE);
            listAnimator.setListener(new FinishListener()
            {
                @Override
                public void onFinished(boolean canceled)
                {
                    ViewGroup.LayoutParams params = listView.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    listView.setLayoutParams(params);
                }
            });
            host.addViewHandler(listAnimator);

            AnalyticsAgent.getInstance().logEvent("UserTransferBanner_IsShown");
        }
    }

    @Override
    protected void fetchData(int fetchSessionId, final Runnable callback)
    {
        // With a restricted filter there is no fetch: the page is marked refreshed, the gender
        // dialog is shown, and the callback still runs.
        if (!host.getFilter().isUnrestricted())
        {
            onDataRefreshed();
            host.showGenderDialog();
            if (callback != null)
                callback.run();
        } else
        {
            config.fetch(host.getFilter().toJson(), new ExploreFetchListener()
            {
                @Override
                public void onSuccess(final ArrayList newProfiles)
                {
                    // Drops pending profile loads and old items so a new result never mixes with
                    // the previous one.
                    requestQueue.cancelAll();
                    adapter.clearAll();
                    if (newProfiles.size() > 0)
                    {
                        // Random permutation of icon ids 1..8 into recentOnlineIconIds[0..7]: each
                        // step picks and removes one remaining id, choosing from 8 ids first and
                        // from 1 last.
                        ArrayList iconIndexes = new ArrayList();
                        for (int i = 1; i <= 8; i++)
                            iconIndexes.add(i);
                        for (int i = 0; i < 8; i++)
                        {
                            int index = (int) (Math.random() * iconIndexes.size());
                            RecentOnlineCell.recentOnlineIconIds[i] = (Integer) iconIndexes.get(index);
                            iconIndexes.remove(index);
                        }

                        // Up to 4 profiles fill only group 1; 5 to 8 give group 1 four loaded
                        // items plus four placeholders; more than 8 add four plus four to group 0,
                        // then give group 1 a multiple of 4, capped at 16, plus four placeholders.
                        if (newProfiles.size() <= 4)
                        {
                            addRows(1, newProfiles.size(), 0, newProfiles);
                        } else if (newProfiles.size() <= 8)
                        {
                            addRows(1, 4, 4, newProfiles);
                        } else
                        {
                            addRows(0, 4, 4, newProfiles);
                            // e.g. 13 profiles give group 1 twelve items, and 30 give it 16.
                            int rawRowCount = (newProfiles.size() / 4) * 4;
                            int rowCount = newProfiles.size() >= 16 ? 16 : rawRowCount;
                            addRows(1, rowCount, 4, newProfiles);
                        }
                    }
                    // Success and failure both end with onDataRefreshed and the callback, so
                    // "DataReady" is added either way.
                    onDataRefreshed();
                    if (callback != null)
                        callback.run();
                }

                @Override
                public void onFailure()
                {
                    onDataRefreshed();
                    if (callback != null)
                        callback.run();
                }
            });
        }
    }

    @Override
    protected void onRefreshStart()
    {
        HashMap<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("From", "LBSOffView");
        AnalyticsAgent.getInstance().logEvent("PushRefresh", valueMap);
    }

    @Override
    void pause()
    {
        // Cancels any in-flight config fetch before the base pause runs; destroy does the same.
        config.cancel();
        super.pause();
    }

    @Override
    void destroy()
    {
        config.cancel();
        super.destroy();
    }


    @Override
    protected void onDataRefreshed()
    {
        super.onDataRefreshed();
        refreshTask.add("DataReady");
    }

    @Override
    int getEmptyTextResId()
    {
        return R.string.explore_nearby_nodata_oops;
    }

    @Override
    public void onHide()
    {
        // Hiding the page supplies the "Show" key, the second half of the banner threshold.
        refreshTask.add("Show");
    }

    @Override
    public void onRecycle()
    {
        // Withdraws "Show", so a recycled page needs another onHide before the banner can appear.
        refreshTask.remove("Show");
    }

    public void refreshIfEmpty()
    {
        // fetchData only adds items to group 0 when more than eight profiles arrived.
        if (adapter.isGroupEmpty(0))
            refreshData();
    }
}
