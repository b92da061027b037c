/*
 * Hosts the explore screen, a two-page pager. Page 0 stacks a nearby list over a location-off
 * view, and page 1 is a popular list. The chosen gender filter lives in popularFilter; onReady
 * reloads the tab on screen with it and records what that tab was loaded with (nearbyFilter or
 * filter), so switching pages reloads only a tab whose recorded filter differs. A filter that is
 * not unrestricted brings up a gender prompt instead of loading. Foreground and background events,
 * visibility and data refreshes add or remove named signals on two ThresholdTask objects; the
 * nearby one can show a header banner.
 */
package com.galmelin.instamessage.free.explore;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.activity.sidebar.SideBarButton;
import com.galmelin.instamessage.free.base.BaseScreen;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.media.AppUtils;
import com.galmelin.instamessage.free.profile.ProfilePage;
import com.galmelin.instamessage.free.view.PagerSlidingTabView;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.Logger;
import com.eltevia.events.EventBus;
import com.eltevia.events.MainApplication;
import com.eltevia.events.ThresholdTask;
import com.eltevia.navigation.PageStack;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.navigation.PanelState;
import com.eltevia.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ExplorePage extends BaseScreen {
    public NearbySection nearbyTab;
    public PopularPage popularTab;
    public LbsOffView locationOffTab;
    final ViewPager pager;
    private final PagerSlidingTabView tabStrip;
    private PageListAdapter pagerAdapter;
    private SideBarButton toolbarView;
    private ImageView genderIcon;
    FilterMenu filterMenu;
    /**
     * The filter the user picks, saved by setFilter; like nearbyFilter it starts from
     * GenderPreference.fromCurrentUser().
     */
    GenderPreference popularFilter = GenderPreference.fromCurrentUser();
    /**
     * Filter page 0 was last loaded with; onReady copies popularFilter into it when page 0
     * reloads.
     */
    private GenderPreference nearbyFilter = GenderPreference.fromCurrentUser();
    /**
     * Filter page 1 was last loaded with; it stays null until onReady first reloads page 1.
     */
    private GenderPreference filter;
    /**
     * Non-null while a gender prompt is open; showGenderDialog opens at most one, and each of its
     * three callbacks sets this back to null.
     */
    AlertDialog genderDialog;
    private EventBus eventHub = new EventBus();
    /**
     * Banner state passed to animateHeader: set to 1 once the banner is shown, back to 0 when the
     * ad close event arrives.
     */
    int bannerShown;
    /**
     * Receives named signals through add and remove; the keys this class adds are AD_SIGNAL_NO_PA,
     * AD_SIGNAL_ENTER_FOREGROUND, AD_SIGNAL_DID_SHOW and AD_SIGNAL_DATA_REFRESH, four in all,
     * matching the 4 it is built with.
     */
    final ThresholdTask nearbyAdTask = new ThresholdTask(4) {
        @Override public void run() {
            // The guard shows the banner once, however often the task runs, until an ad close
            // resets bannerShown to 0.
            if (bannerShown <= 0)
            {
                bannerShown = 1;
                AnalyticsAgent.getInstance().logEvent("UserTransferBanner_IsShown");
                nearbyTab.animateHeader(bannerShown);
                popularTab.animateHeader(bannerShown);
            }
        }
    };
    final ThresholdTask popularAdTask = new ThresholdTask(2) {
        @Override public void run() {
            // Nothing happens when this threshold is reached.
        }
    };


    /**
     * Result of AppUtils.isLocationEnabled from the last updateLocationTabs; currentTab, onShowing
     * and onReady use it to choose between nearbyTab and locationOffTab.
     */
    private boolean locationOn;
    boolean filterEnabled;

    public ExplorePage(Context context) {
        super(context, R.layout.explore);
        setBus(eventHub);
        filterEnabled = AccountManager.getProfile().isPremium();
        View view = getRootView();
        tabStrip = (PagerSlidingTabView) view.findViewById(R.id.pagerSlidingTabStrip);
        pager = (ViewPager) view.findViewById(R.id.pagers);
        tabStrip.setIndicatorColor(getContext().getResources().getColor(R.color.ui_default_color));
        tabStrip.setAllCaps(false);
        tabStrip.setShouldExpand(true);
        tabStrip.setIndicatorHeight(PanelActivity.dpToPx(4.0F));
        tabStrip.setTypeface(null, 0);
        tabStrip.setTextColor(getContext().getResources().getColor(R.color.nearby_popular_text_color));

        nearbyTab = new NearbySection(this);
        popularTab = new PopularPage(this);
        locationOffTab = new LbsOffView(this);
        // Both views fill the same RelativeLayout, so they share page 0; updateLocationTabs makes
        // one of them visible and the other invisible.
        RelativeLayout nearbyContainer = new RelativeLayout(getContext());
        nearbyContainer.addView(nearbyTab.rootView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        nearbyContainer.addView(locationOffTab.rootView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ArrayList<View> tabViews = new ArrayList<>();
        tabViews.add(nearbyContainer);
        tabViews.add(popularTab.rootView);
        ArrayList<String> tabTitles = new ArrayList<>();
        tabTitles.add(getContext().getString(R.string.explore_nearby));
        tabTitles.add(getContext().getString(R.string.explore_popular));
        pagerAdapter = new PageListAdapter(tabViews, tabTitles);
        pager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(pager);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // A tab reloads on selection only when its recorded filter differs from
                // popularFilter; otherwise it keeps what it already shows.
                if (arg0 == 0) {
                    if (isNearbyFilterChanged())
                        onReady();
                    setTag("Nearby");
                    FlurryReporter.endEvent("Discover_Nearby_Clicked");
                } else if (arg0 == 1) {
                    if(isPopularFilterChanged())
                        onReady();
                    setTag("Popular");

                    FlurryReporter.endEvent("Discover_Popular_Clicked");
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Premium status can change after login. Only a change in the flag calls onFilterChanged,
        // so a repeated event with the same status does nothing.
        MainApplication.eventBus.register(this, "LOGIN_USER_PROFILE_FINISHED", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (filterEnabled != AccountManager.getProfile().isPremium()) {
                    filterEnabled =  AccountManager.getProfile().isPremium();
                    onFilterChanged();
                }
            }
        });
    }

    final boolean isPopularFilterChanged() {
        return !popularFilter.matches(filter);
    }

    final void updateLocationTabs() {
        // Read again on every call (at creation and on each foreground event), so a location
        // setting changed outside the app is picked up then.
        locationOn = AppUtils.isLocationEnabled();
        Logger.log("isLocationServicesOn=" + locationOn);
        if (locationOn) {
            nearbyTab.rootView.setVisibility(View.VISIBLE);
            locationOffTab.rootView.setVisibility(View.INVISIBLE);

            nearbyTab.refreshIfNeeded();

            nearbyTab.ensureLocation();
            if(getState() == PanelState.SHOWN){
                locationOffTab.onRecycle();
                nearbyTab.onHide();
            }
        } else {
            nearbyTab.rootView.setVisibility(View.INVISIBLE);
            locationOffTab.rootView.setVisibility(View.VISIBLE);
            locationOffTab.refreshIfEmpty();
            if (getState() == PanelState.SHOWN) {
                nearbyTab.onRecycle();
                locationOffTab.onHide();
            }
        }
    }

    private void updateFilterIcon(GenderPreference filter) {
        switch (filter.getGender()) {
            case MALE:
                genderIcon.setImageResource(R.drawable.selector_filter_male);
                break;
            case FEMALE:
                genderIcon.setImageResource(R.drawable.selector_filter_female);
                break;
            default:
                genderIcon.setImageResource(R.drawable.selector_filter);
                break;
        }
    }

    final void onFilterChanged() {

    }

    final boolean isNearbyFilterChanged() {
        // Compares popularFilter with the filter page 0 was last loaded with; true means page 0
        // shows results for an older choice.
        return !popularFilter.matches(nearbyFilter);
    }

    public void setFilter(GenderPreference filter2) {
        // Picking a filter equal to the current one does nothing: nothing is saved and nothing
        // reloads. Otherwise the new filter is saved, shown in the icon, and the current tab
        // reloads through onReady.
        if (!this.popularFilter.matches(filter2)) {
            this.popularFilter = filter2;
            this.popularFilter.save();
            updateFilterIcon(filter2);
            onReady();
        }
    }

    public void runPendingActions() {
        // After 100 ms the pager moves, with animation, to page 0, the nearby tab.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(0, true);
            }
        }, 100);
    }

    @Override
    public String getTag() {
        return "explore";
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        findHolder().setTitle(getContext().getString(R.string.tab_explore));
        toolbarView = new SideBarButton(getContext());
        findHolder().setLeftView(toolbarView.getRootView());
        genderIcon = new ImageView(getContext());
        findHolder().addRightView(genderIcon);
        genderIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new FilterMenu and keeps it in filterMenu, so onDestroy
                // destroys the latest one.
                MainTabsController tabs = ((MainActivity) getHost()).getMainTabs();
                filterMenu = new FilterMenu(ExplorePage.this);
                tabs.addSubPanel(filterMenu);
                FlurryReporter.endEvent("Explore_Filter_Clicked");
            }
        });
        onFilterChanged();
        ImageView searchBtn = new ImageView(getContext());
        searchBtn.setImageResource(R.drawable.selector_search);
        findHolder().addRightView(searchBtn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                SearchFragment page = new SearchFragment(getContext());
                ((PageStack)getParentPanel()).pushPage(page, true);

                FlurryReporter.endEvent("DiscoverTab_Search_Clicked");
            }
        });
        // Added once at creation. The foreground signal is removed on each background event and
        // added again on the next foreground event.
        nearbyAdTask.add("AD_SIGNAL_NO_PA");
        nearbyAdTask.add("AD_SIGNAL_ENTER_FOREGROUND");

        MainApplication.eventBus.register(this, "HSIM_APP_ENTER_FOREGROUND", new Observer(){
            @Override
            public void update(Observable observable, Object o) {
                updateLocationTabs();
                nearbyAdTask.add("AD_SIGNAL_ENTER_FOREGROUND");
                popularAdTask.add("AD_SIGNAL_ENTER_FOREGROUND");
            }
        });
        MainApplication.eventBus.register(this, "HSIM_APP_ENTER_BACKGROUND", new Observer(){
            @Override
            public void update(Observable observable, Object o) {
                // On going to the background, views are cleared and location updates stop, then
                // the profile's gender is reported as an event name.
                clearViews();
                nearbyTab.stopLocation();
                String gender = AccountManager.getProfile().attributes.gender;
                // An empty gender gives Gender_NULL, "f" or "F" gives Gender_Female, "m" or "M"
                // gives Gender_Male, and any other value is reported unchanged.
                if (TextUtils.isEmpty(gender)) {
                    gender = "Gender_NULL";
                } else {
                    if (gender.equalsIgnoreCase("f")) {
                        gender = "Gender_Female";
                    } else if (gender.equalsIgnoreCase("m")) {
                        gender = "Gender_Male";
                    }
                }

                FlurryReporter.endEvent(gender);
                nearbyAdTask.remove("AD_SIGNAL_ENTER_FOREGROUND");
                popularAdTask.remove("AD_SIGNAL_ENTER_FOREGROUND");

            }
        });
        updateFilterIcon(popularFilter);
        // Only a refresh of the nearby or popular list adds the data signal to the nearby task; a
        // refresh of the location-off view is ignored.
        observe("EXPLORE_EVENT_DATA_DID_REFRESH",new Observer(){
            @Override
            public void update(Observable observable, Object o) {
                ExploreListPage page = (ExploreListPage) o;
                if(page instanceof NearbySection || page instanceof PopularPage){
                    nearbyAdTask.add("AD_SIGNAL_DATA_REFRESH");
                }
            }
        });
        observe("EXPLORE_EVENT_AD_CLOSE_CLICK", new Observer(){
            @Override
            public void update(Observable observable, Object o) {
                // The close time goes into device preferences, both lists return to plain list
                // view, and bannerShown drops to 0 so the banner can show again.
                AccountManager.getDevicePreferences().edit().putLong("ExploreAdCloseTime",System.currentTimeMillis()).commit();
                nearbyTab.showList();
                popularTab.showList();
                bannerShown = 0;
            }
        });
        updateLocationTabs();
    }

    @Override
    protected void onShowing() {
        super.onShowing();
        // Only the adapter of the page on screen is told to redraw; on page 0 locationOn decides
        // which one.
        if (pager.getCurrentItem() == 0) {
            if (locationOn) {
                nearbyTab.adapter.notifyChanged();
            } else {
                locationOffTab.adapter.notifyChanged();
            }
        } else if (pager.getCurrentItem() == 1) {
            popularTab.adapter.notifyChanged();
        }
    }

    @Override
    protected void onShown() {
        super.onShown();
        // Showing adds the show signal to both tasks; onHiding removes it from the nearby task and
        // clears the popular task entirely.
        nearbyAdTask.add("AD_SIGNAL_DID_SHOW");
        popularAdTask.add("AD_SIGNAL_DID_SHOW");
        currentTab().onHide();
    }

    @Override
    protected void onHiding() {
        super.onHiding();
        nearbyAdTask.remove("AD_SIGNAL_DID_SHOW");
        popularAdTask.clear();
        currentTab().onRecycle();
    }

    @Override
    public void onReady() {
        // Every reload withdraws the data signal; it returns when EXPLORE_EVENT_DATA_DID_REFRESH
        // reports that the nearby or popular list has refreshed.
        nearbyAdTask.remove("AD_SIGNAL_DATA_REFRESH");
        if (pagerAdapter != null ) {
            if (popularFilter.isUnrestricted())
            {
                // Only the page on screen reloads, and its filter field records what it was loaded
                // with. The other page reloads later, when it is selected, if
                // isNearbyFilterChanged or isPopularFilterChanged reports a difference.
                if (pager.getCurrentItem() == 0) {
                    nearbyFilter = popularFilter;
                    if (locationOn) {
                        nearbyTab.pause();
                        nearbyTab.refreshData();
                    } else {
                        locationOffTab.pause();
                        locationOffTab.refreshData();
                    }
                } else if (pager.getCurrentItem() == 1) {
                    filter = popularFilter;
                    popularTab.pause();
                    popularTab.refreshData();
                }
            }
            else {
                // A filter that is not unrestricted loads nothing and prompts for a gender
                // instead.
                showGenderDialog();
            }
        }
    }
    public ExploreListPage currentTab(){
        // Page 0 resolves to nearbyTab or locationOffTab by locationOn; any other page resolves to
        // popularTab.
        return pager.getCurrentItem() == 0 ? locationOn ? nearbyTab : locationOffTab : popularTab;
    }
    @Override
    public void onDestroy() {
        if (filterMenu != null) {
            filterMenu.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void destroy() {
        MainApplication.eventBus.unregisterOwner(toolbarView);
        nearbyTab.destroy();
        popularTab.destroy();
        locationOffTab.destroy();
        super.destroy();
    }

    public GenderPreference getFilter() {
        return this.popularFilter;
    }

    public void showGenderDialog() {
        // Keeps repeated restricted loads from stacking prompts; genderDialog is cleared by each
        // button and by the dismiss callback.
        if (genderDialog == null)
        {
            genderDialog = getHost().showAlertDialog(0, R.string.filter_no_gender_content,
                    R.string.filter_no_gender_later, R.string.filter_no_gender_do_it_now, new Runnable(){
                @Override
                public void run() {
                    if (!CommonUtils.isRapidCall()) {
                        // Later: a fresh GenderPreference becomes the filter, and setFilter
                        // reloads only if it differs from the current one.
                        setFilter(new GenderPreference());
                        Map<String, String> params = new HashMap<>();
                        params.put("action", "Later");
                        FlurryReporter.logEvent("GenderCompletionAlert_Actions", params);
                        genderDialog = null;
                    }
                }
            }, new Runnable(){
                @Override
                public void run() {
                    if (!CommonUtils.isRapidCall()) {
                        MainApplication.eventBus.post("ACTIVITY_RESTORE");
                        MainTabsController tabs = ((MainActivity)getHost()).getMainTabs();
                        ProfilePage profilePage = ((MainActivity)getHost()).getMainTabs().getProfilePage();
                        PageStack tabStack = (PageStack) tabs.findTabPanel().getSelectedPanel();
                        // A search or chat page on top of the current tab's stack is cleared
                        // first. Then the profile tab is selected and its stack reset to the root.
                        if (tabStack.getTopPage() instanceof SearchFragment || tabStack.getTopPage() instanceof ChatPage) {
                            tabStack.popToRoot(false);
                        }
                        tabs.selectProfileTab();
                        ((PageStack)profilePage.getParentPanel()).popToRoot(false);
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("action", "DoItNow");
                        FlurryReporter.logEvent("GenderCompletionAlert_Actions", params);
                        genderDialog = null;
                        // A non-default gender filter is reset to Gender.DEFAULT through
                        // setFilter, which saves it and reloads the current tab.
                        if (popularFilter != null && popularFilter.getGender() != Gender.DEFAULT) {
                            GenderPreference filter = new GenderPreference();
                            filter.setGender(Gender.DEFAULT);
                            setFilter(filter);
                        }
                    }
                }
            }, new Runnable(){

                @Override
                public void run() {
                    genderDialog = null;
                }
            });
            getHost().trackPersistentDialog(genderDialog);
        }
    }
}
