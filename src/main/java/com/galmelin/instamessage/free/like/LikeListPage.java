/*
 * Shows either the people the user liked or the people who liked the user, chosen once by
 * isLikeList, as a paged list backed by likeItems. loadNextPage requests pages of 200. It uses
 * LikedPersonaLoader for the like list and PersonaLoader for the liker list. Each response appends
 * rows, stores the cursor and sets the pull-up state. needsReload starts true, so the first
 * onShowing clears and loads from the start. Later PERSONA_DATA_CHANGED events edit likeItems in
 * place, or in liker mode mark it for reload. The liker list also gets a menu button and a
 * long-press hide action.
 */
package com.galmelin.instamessage.free.like;

import android.content.Context;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.requests.LikedPersonaLoader;
import com.galmelin.instamessage.free.persona.dao.PersonaLoader;
import com.galmelin.instamessage.free.persona.dao.PersonaDataSource;
import com.galmelin.instamessage.free.persona.dao.ListCallback;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.data.sync.model.ContactAction;
import com.galmelin.instamessage.free.base.LegacyListScreen;
import com.galmelin.instamessage.free.media.AppUtils;
import com.galmelin.instamessage.free.view.IMListView;
import com.galmelin.instamessage.free.view.LoadMoreChecker;
import com.galmelin.instamessage.free.view.LoadMoreState;
import com.galmelin.instamessage.free.view.PanelListAdapter;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.PresentStyle;
import com.eltevia.util.CommonUtils;
import com.eltevia.view.ViewWrapper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class LikeListPage extends LegacyListScreen
{
    /**
     * Chooses the loader, title, analytics events, empty text and which contribution record the
     * handlers read.
     */
    final boolean isLikeList;
    private final ProgressBar loadingBar;
    private final View emptyView;
    private TextView emptyText;
    final IMListView listView;
    HiddenUsersMenu menuPanel;

    /**
     * Shared with the adapter by reference. Each change made in this class is followed by
     * notifyDataSetChanged so the list view stays in step.
     */
    final ArrayList<UserProfile> likeItems = new ArrayList<>();
    /**
     * True on creation so the first onShowing runs the initial load. The liker-list observer sets
     * it again when an unknown liker appears.
     */
    boolean needsReload = true;
    /**
     * Holds only the latest loader or hide request. It is flushed on reload and on destroy.
     */
    PersonaDataSource currentRequest;
    LikePlusInputPage likePlusPage;
    /**
     * Cursor from the last response, passed unchanged to the next load. Null means start from the
     * first page.
     */
    Object nextCursor;

    public LikeListPage(final Context context, final boolean isLikeList) {
        super(context, R.layout.like_list);
        this.isLikeList = isLikeList;
        setTag(isLikeList ? "Like_List" : "Liker_List");
        final View parent = this.getRootView();
        this.loadingBar = (ProgressBar)parent.findViewById(R.id.pb_load_likelist);
        this.emptyView = parent.findViewById(R.id.layout_listlist_nobody);
        this.emptyText = (TextView)parent.findViewById(R.id.tv_likeList_nobody);
        this.listView = (IMListView)parent.findViewById(R.id.lv_like_list);
        // Pull-up loading stays off until a response returns a non-null cursor.
        this.listView.setPullUpState(LoadMoreState.FINISHED);
        this.listView.setOnPullUpBeginLoadingListener(new LoadMoreChecker() {
            @Override
            public boolean canLoadMore() {
                // Each pull-up at the list end requests the next page. loadNextPage always returns
                // true.
                return loadNextPage();
            }
        });
        (this.adapter = new PanelListAdapter(this, this.likeItems, LikeListItemView.class) {
            @Override
            protected ViewWrapper createItem(final int data) {
                final ViewWrapper wrapper = super.createItem(data);
                final LikeListItemView layout = (LikeListItemView)wrapper;
                // This is LikeListItemView.likeMode
                layout.likeMode = isLikeList;
                if (isLikeList) {
                    layout.likePlusListener = new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            AnalyticsAgent.getInstance().logEvent("LikeList_LikePlus_Button_Clicked");
                            // The profile is read from the row's tag at click time, so a reused
                            // row opens the Like+ page for the profile it currently shows.
                            final UserProfile profile = (UserProfile) layout.getTag();
                            // This is LikeListPage.likePlusPage
                            likePlusPage = new LikePlusInputPage(getContext(), profile) {
                                @Override
                                protected void destroy() {
                                    // This is LikeListPage.likePlusPage
                                    likePlusPage = null;
                                    super.destroy();
                                }
                            };
                            LikeListPage.this.present(likePlusPage, PresentStyle.ZOOM_OUT);
                        }
                    };
                }
                return wrapper;
            }
        }).setItemHost(this.cache);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView arg0, final View view, final int position, final long arg3) {
                // The click position indexes likeItems, the same list the adapter draws from.
                final UserProfile persInfo = LikeListPage.this.likeItems.get(position);
                LikeListPage.this.openProfile(persInfo, isLikeList ? "Like_List" : "Liker_List");
                FlurryReporter.endEvent(isLikeList ? "LikedList_Profile_Clicked" : "LikeList_UnLockedCell_Clicked");
            }
        });
    }

    /**
     * Sets timedContributeItem.isActive to true and passes the liker's attributes to a new
     * PersonaLoader, which replaces currentRequest. The liker-list PERSONA_DATA_CHANGED observer
     * treats that same flag as a reason to drop a row.
     */
    private void hideLiker(final UserProfile likerProfile) {
        this.currentRequest = new PersonaLoader();
        likerProfile.attributes.timedContributeItem.isActive = true;
        ((PersonaLoader)this.currentRequest).addPersona(likerProfile.attributes);
        FlurryReporter.endEvent("Liker_Hide_Clicked");
    }

    /**
     * Always hides the loading bar. It then shows either the list or the mode-specific empty
     * message, depending on whether likeItems has any rows.
     */
    final void refreshEmptyState() {
        this.loadingBar.setVisibility(View.GONE);
        if (this.likeItems.isEmpty()) {
            this.listView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
            if (this.isLikeList) {
                this.emptyText.setText(R.string.likelist_nobody_text);
            } else {
                this.emptyText.setText(R.string.liker_list_nobody_text);
            }
        } else {
            this.listView.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts one request for up to 200 profiles after nextCursor and puts the list in LOADING
     * until the callback sets FINISHED or NORMAL. The load-more event is only logged when rows
     * already exist, so the initial load is not counted.
     */
    protected boolean loadNextPage() {
        if (!this.likeItems.isEmpty()) {
            FlurryReporter.endEvent("LikeList_LoadMore");
        }
        final ListCallback callback = new ListCallback() {
            @Override
            public void onLoaded(final ArrayList likerPersonaInfos, final Object nextCursor) {
                // This is LikeListPage.nextCursor
                LikeListPage.this.nextCursor = nextCursor;
                // Data-model profiles are wrapped in the account UserProfile that rows and clicks
                // expect. New rows are appended after earlier pages.
                final ArrayList<UserProfile> items = new ArrayList<>();
                for (final com.galmelin.instamessage.free.data.sync.model.UserProfile info : (ArrayList<com.galmelin.instamessage.free.data.sync.model.UserProfile>) likerPersonaInfos) {
                    final UserProfile profile = new UserProfile();
                    profile.attributes = info;
                    items.add(profile);
                }
                LikeListPage.this.likeItems.addAll(items);
                LikeListPage.this.adapter.notifyDataSetChanged();
                for (final com.galmelin.instamessage.free.data.sync.model.UserProfile info : (ArrayList<com.galmelin.instamessage.free.data.sync.model.UserProfile>) likerPersonaInfos) {
                    // Each loaded picture key is passed to addMessage only after the adapter has
                    // been told about the new rows.
                    LikeListPage.this.addMessage(info.profilePicture);
                }
                LikeListPage.this.refreshEmptyState();
                // A null cursor means there are no more pages, so pull-up is turned off. Otherwise
                // it is re-armed for the next page.
                if (nextCursor == null) {
                    LikeListPage.this.listView.setPullUpState(LoadMoreState.FINISHED);
                } else {
                    LikeListPage.this.listView.setPullUpState(LoadMoreState.NORMAL);
                }
            }
        };
        if (this.isLikeList) {
            this.currentRequest = new LikedPersonaLoader();
            ((LikedPersonaLoader)this.currentRequest).loadPersonas(200, this.nextCursor, callback);
        } else {
            this.currentRequest = new PersonaLoader();
            ((PersonaLoader)this.currentRequest).loadPersonas(200, this.nextCursor, callback);
        }
        this.listView.setPullUpState(LoadMoreState.LOADING);
        return true;
    }

    @Override
    public String getTag() {
        return this.isLikeList ? "likelist" : "likerlist";
    }

    @Override
    protected void onCreate() {
        this.findHolder().setTitle(this.getContext().getString(this.isLikeList ? R.string.likelist : R.string.likers));
        if (this.isLikeList) {
            // For each changed persona that has a contributeItem, the row with the same uid takes
            // the new record and is removed when the status is REMOVE. An unmatched persona with
            // status CREATE is inserted at the top. Personas without a contributeItem are ignored.
            MainApplication.eventBus.register(this, "PERSONA_DATA_CHANGED", new Observer() {
                @Override
                public void update(final Observable observable, final Object data) {
                    final ArrayList<com.galmelin.instamessage.free.data.sync.model.UserProfile> pis = (ArrayList<com.galmelin.instamessage.free.data.sync.model.UserProfile>)data;
                    boolean needsRefresh = false;
                    for (final com.galmelin.instamessage.free.data.sync.model.UserProfile pi : pis) {
                        if (pi.contributeItem != null) {
                            boolean bFound = false;
                            for (final UserProfile likeItem : LikeListPage.this.likeItems) {
                                if (TextUtils.equals(pi.uid, likeItem.attributes.uid)) {
                                    bFound = true;
                                    likeItem.attributes.contributeItem = pi.contributeItem;
                                    Logger.log((new StringBuilder()).append("found: likeItem.attributes.contributeItem contribute:").append(likeItem.attributes.contributeItem.contribute).toString());
                                    if (pi.contributeItem.status == ContactAction.REMOVE) {
                                        // Removing inside the for-each works only because the loop
                                        // breaks right after. Going on iterating would throw
                                        // ConcurrentModificationException.
                                        LikeListPage.this.likeItems.remove(likeItem);
                                        needsRefresh = true;
                                        break;
                                    }
                                    needsRefresh = true;
                                    break;
                                }
                            }
                            // Only CREATE adds a persona that is not on the list. Other statuses
                            // for unknown personas are dropped.
                            if (!bFound && pi.contributeItem.status == ContactAction.CREATE) {
                                final UserProfile itemInfo = new UserProfile();
                                itemInfo.attributes = pi;
                                LikeListPage.this.likeItems.add(0, itemInfo);
                                needsRefresh = true;
                            }
                        }
                    }
                    // The adapter and empty state are refreshed once per event, not once per
                    // persona.
                    if (needsRefresh) {
                        LikeListPage.this.adapter.notifyDataSetChanged();
                        LikeListPage.this.refreshEmptyState();
                    }
                }
            });
        } else {
            FlurryReporter.endEvent("LikeListPage_isShowed");
            final ImageView actionButton = new ImageView(this.getContext());
            actionButton.setImageResource(R.drawable.selector_menu);
            this.findHolder().addRightView(actionButton);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A new HiddenUsersMenu is built and added each time the button is tapped,
                    // unless CommonUtils.isRapidCall returns true.
                    if (!CommonUtils.isRapidCall()) {
                        // The host is cast to MainActivity, so this page must be hosted there.
                        final MainTabsController panel = ((MainActivity)LikeListPage.this.getHost()).getMainTabs();
                        // This is LikeListPage.menuPanel
                        menuPanel = new HiddenUsersMenu(LikeListPage.this);
                        panel.addSubPanel(menuPanel);
                    }
                }
            });
            this.listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                    // Only long presses on the list view build the menu. The header is
                    // AppUtils.firstNonEmpty of the liker's first name and username.
                    if (v.getId() == R.id.lv_like_list) {
                        try {
                            final UserProfile selectInfo = LikeListPage.this.likeItems.get(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
                            menu.setHeaderTitle(AppUtils.firstNonEmpty(selectInfo.attributes.firstName, selectInfo.attributes.username));
                            LikeListPage.this.getHost().getMenuInflater().inflate(R.menu.likerlist_hide_context, menu);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
            // Context-item selections arrive through the event bus. Only the hide item with an
            // adapter menu info is handled, and its position indexes likeItems.
            MainApplication.eventBus.register(this, "HSIM_ACTIVITY_CONTEXT_ITEM_SELECTED", new Observer() {
                @Override
                public void update(final Observable observable, final Object data) {
                    final MenuItem item = (MenuItem)data;
                    if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo && item.getItemId() == R.id.menuitem_likerlist_context_hide) {
                        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                        final UserProfile selectInfo = LikeListPage.this.likeItems.get(menuInfo.position);
                        hideLiker(selectInfo);
                    }
                }
            });
            // A persona whose timedContributeItem.isActive is TRUE has its row removed. Any other
            // persona with a timedContributeItem that is not on the list sets needsReload and ends
            // the scan. Example: for A active and listed, then B inactive and unknown, then C
            // active, A is removed, needsReload becomes true, and C is never examined.
            MainApplication.eventBus.register(this, "PERSONA_DATA_CHANGED", new Observer() {
                @Override
                public void update(final Observable observable, final Object data) {
                    final ArrayList<com.galmelin.instamessage.free.data.sync.model.UserProfile> personaInfo = (ArrayList<com.galmelin.instamessage.free.data.sync.model.UserProfile>)data;
                    boolean needsRefresh = false;
                  outer1:
                    for (final com.galmelin.instamessage.free.data.sync.model.UserProfile pi : personaInfo) {
                        if (pi.timedContributeItem != null) {
                            // Boolean.TRUE.equals treats a null isActive as inactive.
                            if (Boolean.TRUE.equals(pi.timedContributeItem.isActive)) {
                                for (final UserProfile likeItem : LikeListPage.this.likeItems) {
                                    if (TextUtils.equals(pi.uid, likeItem.attributes.uid)) {
                                        // The break right after the removal keeps the for-each
                                        // from throwing ConcurrentModificationException.
                                        LikeListPage.this.likeItems.remove(likeItem);
                                        needsRefresh = true;
                                        break;
                                    }
                                }
                            } else {
                                for (final UserProfile likeItem : LikeListPage.this.likeItems) {
                                    if (TextUtils.equals(pi.uid, likeItem.attributes.uid)) {
                                        // A liker already on the list needs no change, so the scan
                                        // moves to the next persona.
                                        continue outer1;
                                    }
                                }
                                // An unknown liker appeared: reload the list next time the page shows
                                LikeListPage.this.needsReload = true;
                                break outer1;
                            }
                        }
                    }
                    if (needsRefresh) {
                        LikeListPage.this.adapter.notifyDataSetChanged();
                        LikeListPage.this.refreshEmptyState();
                    }
                }
            });
        }
    }

    @Override
    protected void onShowing() {
        // Reloads only when needsReload is set, and clears the flag first. The old request is
        // flushed, then rows and cursor are reset so loadNextPage starts from the first page. The
        // adapter is notified before the load so the emptied list is drawn.
        if (this.needsReload) {
            this.needsReload = false;
            if (this.currentRequest != null) {
                this.currentRequest.flush();
            }
            this.likeItems.clear();
            this.nextCursor = null;
            this.adapter.notifyDataSetChanged();
            this.loadNextPage();
        }
    }

    @Override
    public void onDestroy() {
        // An open Like+ page is torn down together with this page.
        if (this.likePlusPage != null) {
            this.likePlusPage.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void destroy() {
        // The outstanding loader or hide request is flushed before the screen itself is destroyed.
        if (this.currentRequest != null) {
            this.currentRequest.flush();
        }
        super.destroy();
    }
}
