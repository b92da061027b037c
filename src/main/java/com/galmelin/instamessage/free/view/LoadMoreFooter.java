/*
 * Adds a load-more footer to a ListView and runs it as a small state machine over LoadMoreState,
 * showing at most one of the footer's child views at a time. Scroll events call checkLoadMore,
 * which moves to LOADING when the footer is the last visible row and the callback allows it. The
 * loadTriggered flag limits this to once per arrival at the end and is re-armed only after the
 * footer leaves the bottom of the view. A refresh button inside the failed view lets the user
 * retry.
 */
package com.galmelin.instamessage.free.view;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galmelin.instafriends.R;
import com.tormerio.util.Logger;

@Deprecated
class LoadMoreFooter
{
	private View footerView;
	LoadMoreChecker loadCallback;
	/**
	 * Starts true, so nothing loads until a scroll event first finds the footer is not the last
	 * visible row.
	 */
	boolean loadTriggered = true;
	private boolean footerLocked;
	private View normalView;
	private View loadingView;
	private View failedView;
	private View finishedView;
	private View currentView;
	private LoadMoreState state;
	private ListView listView;

	LoadMoreFooter(ListView listView)
	{
		this.listView = listView;
      // Inflation uses the Activity's inflater, so the list's context must be an Activity or the
      // cast throws.
      footerView = ((Activity)listView.getContext()).getLayoutInflater().inflate(R.layout.loadmore, null);
      initViews(R.id.loadmore_loading, R.id.loadmore_loading, R.id.loadmore_failed, 0);
      listView.addFooterView(footerView);
      listView.setOnScrollListener(new AbsListView.OnScrollListener()
      {
    	  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    	  {
    		  checkLoadMore();
    	  }

    	  public void onScrollStateChanged(AbsListView view, int scrollState)
    	  {
    		  // 0 is SCROLL_STATE_IDLE, so the check also runs when a scroll settles.
    		  if (scrollState == 0) {
    			  checkLoadMore();
    		  }
    	  }
      });
	}

	// starts loading once the last item is reached and the callback agrees
	final void checkLoadMore()
      {
        // ListView's count includes the footer, so this is true whenever the footer is not the
        // last visible row.
        if (this.listView.getLastVisiblePosition() <= this.listView.getCount() - 2) {
          this.loadTriggered = false;
        }
        // The load starts only from NORMAL or FAILED, so a LOADING or FINISHED footer is left
        // alone. loadTriggered is set before setState so that further scroll events do not start a
        // second load.
        if (((this.state == LoadMoreState.NORMAL) || (this.state == LoadMoreState.FAILED)) && (this.listView.getLastVisiblePosition() == this.listView.getCount() - 1) && (!this.loadTriggered) && (LoadMoreFooter.this.loadCallback != null) && (LoadMoreFooter.this.loadCallback.canLoadMore()))
        {
          Logger.debug("IMListView", "onBeginLoading return true");
          this.loadTriggered = true;
          setState(LoadMoreState.LOADING);
        }
      }
    
    LoadMoreState getState()
    {
      return this.state;
    }
    
    void initViews(int normalViewId, int loadingViewId, int failViewId, int finishViewId)
    {
      this.normalView = this.footerView.findViewById(normalViewId);
      this.loadingView = this.footerView.findViewById(loadingViewId);
      this.failedView = this.footerView.findViewById(failViewId);
      this.finishedView = this.footerView.findViewById(finishViewId);
      // Any of these lookups may return null, which leaves that state with nothing to show. All
      // start GONE so that setState can make exactly one visible.
      if (this.normalView != null) {
        this.normalView.setVisibility(View.GONE);
      }
      if (this.failedView != null)
      {
        this.failedView.setVisibility(View.GONE);
        View v = this.failedView.findViewById(R.id.loadmore_refresh);
        if (v != null) {
          v.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              // The retry checks only the callback, not the state or scroll position, and
              // loadCallback must already be set when the button is tapped.
              if (LoadMoreFooter.this.loadCallback.canLoadMore())
              {
                LoadMoreFooter.this.loadTriggered = true;
                LoadMoreFooter.this.setState(LoadMoreState.LOADING);
              }
            }
          });
        }
      }
      if (this.loadingView != null) {
        this.loadingView.setVisibility(View.GONE);
      }
      if (this.finishedView != null) {
        this.finishedView.setVisibility(View.GONE);
      }
      // currentView is still null here, so this simply reveals the normal view if it exists.
      setState(LoadMoreState.NORMAL);
    }
    
    void setLoadCallback(LoadMoreChecker callback)
    {
      this.loadCallback = callback;
    }
    
    void setState(LoadMoreState loadMoreState)
    {
      this.state = loadMoreState;
      View toShow = null;
      // While footerLocked is true, toShow stays null, so any state change hides the current view
      // and shows nothing.
      if (!this.footerLocked)
      {
        if (loadMoreState == LoadMoreState.NORMAL) {
          toShow = this.normalView;
        } else if (loadMoreState == LoadMoreState.LOADING) {
          toShow = this.loadingView;
        } else if (loadMoreState == LoadMoreState.FAILED) {
          toShow = this.failedView;
        } else if (loadMoreState == LoadMoreState.FINISHED) {
          toShow = this.finishedView;
        }
      }
      // Only a change is applied: the previous view is hidden and the new one shown, so setting
      // the same state twice has no visible effect.
      if (this.currentView != toShow)
      {
        if (this.currentView != null) {
          this.currentView.setVisibility(View.GONE);
        }
        if (toShow != null) {
          toShow.setVisibility(View.VISIBLE);
        }
        this.currentView = toShow;
      }
    }
  }
