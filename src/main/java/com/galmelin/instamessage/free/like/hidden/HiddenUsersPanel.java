/*
 * A pushed list screen that pages through hidden users from a PersonaLoader, 200 per request,
 * wrapping each loaded record in a UserProfile row item. The continuation key from each page feeds
 * the next request and sets the list's pull-up state. Long-pressing a row opens an unhide context
 * menu. The chosen item arrives through the application event bus, which is subscribed only while
 * the panel is showing. Unhiding clears the record's active flag, passes it to the loader and
 * removes the row. Destroy flushes the loader.
 */
package com.galmelin.instamessage.free.like.hidden;

import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.persona.dao.ListCallback;
import com.galmelin.instamessage.free.persona.dao.PersonaLoader;
import com.galmelin.instamessage.free.media.AppUtils;
import com.galmelin.instamessage.free.base.LegacyListScreen;
import com.galmelin.instamessage.free.view.IMListView;
import com.galmelin.instamessage.free.view.LoadMoreChecker;
import com.galmelin.instamessage.free.view.LoadMoreState;
import com.galmelin.instamessage.free.view.PanelListAdapter;
import com.eltevia.events.MainApplication;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class HiddenUsersPanel extends LegacyListScreen {
	private View progressBar;
	IMListView listView;
	private RelativeLayout emptyView;

	/**
	 * Holds UserProfile wrappers, and adapter and context-menu positions index straight into this
	 * list.
	 */
	ArrayList items = new ArrayList();

	private PersonaLoader loader = new PersonaLoader();

	// Continuation key of the next page, null once everything is loaded
	Object nextPageKey;

	public HiddenUsersPanel(Context context) {
		super(context, R.layout.liker_hidden_users_list);

		progressBar = getRootView().findViewById(R.id.layout_wholepageprogressbar);
		listView = (IMListView) getRootView().findViewById(R.id.lv_likder_hidden_users_list);
		this.emptyView = (RelativeLayout) getRootView().findViewById(R.id.iv_liker_hidden_users_list_empty);
		adapter = new PanelListAdapter(this, items, HiddenUserItemView.class);
		adapter.setItemHost(cache);
		listView.setAdapter(adapter);
		// Starts FINISHED so pull-up stays idle until a page request changes it.
		listView.setPullUpState(LoadMoreState.FINISHED);
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (v.getId() == R.id.lv_likder_hidden_users_list) {
					try {
						AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
						// Any cast or index failure here is only printed, so no unhide entry is
						// added to the menu.
						UserProfile ui = (UserProfile) items.get(adapterContextMenuInfo.position);
						menu.setHeaderTitle(AppUtils.firstNonEmpty(ui.attributes.firstName, ui.attributes.username));
						getHost().getMenuInflater().inflate(R.menu.likerlist_unhide_context, menu);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		this.listView.setOnPullUpBeginLoadingListener(new LoadMoreChecker() {

			@Override
			public boolean canLoadMore() {
				// Always reports true, and completion is signalled later through the pull-up state
				// set in the load callback.
				return loadNextPage();
			}
		});
	}

	private void unhideUser(UserProfile user) {
		// The record is changed in place and handed to the loader, and the row is dropped locally
		// without reloading the page.
		user.attributes.timedContributeItem.isActive = false;
		loader.addPersona(user.attributes);
		this.items.remove(user);
		this.adapter.notifyDataSetChanged();
		refreshVisibility();

		FlurryReporter.endEvent("Liker_Unhide_Clicked");
	}

	final void refreshVisibility() {
		// The progress view is hidden on every refresh. With zero items, the empty view replaces
		// the list.
		progressBar.setVisibility(View.GONE);

		if (items.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
		this.adapter.notifyDataSetChanged();
	}

	protected boolean loadNextPage() {
		// The load-more event is ended only when rows already exist, not for the first load.
		if (!items.isEmpty()) {

			FlurryReporter.endEvent("LikeList_LoadMore");
		}
		listView.setPullUpState(LoadMoreState.LOADING);
		// The first call passes the initial null key, and later calls pass the key stored by the
		// previous callback.
		loader.loadPersonaList(200, nextPageKey, new ListCallback() {
			@Override
			public void onLoaded(ArrayList list, Object continueKey) {
				nextPageKey = continueKey;

				ArrayList users = new ArrayList();
				// Each loaded record becomes the attributes of a fresh UserProfile wrapper.
				for (com.galmelin.instamessage.free.data.sync.model.UserProfile u : (ArrayList<com.galmelin.instamessage.free.data.sync.model.UserProfile>) list) {
					UserProfile ui = new UserProfile();
					ui.attributes = u;
					users.add(ui);
				}

				items.addAll(users);
				adapter.notifyDataSetChanged();

				for (final com.galmelin.instamessage.free.data.sync.model.UserProfile user : (ArrayList<com.galmelin.instamessage.free.data.sync.model.UserProfile>) list) {
					addMessage(user.profilePicture);
				}

				refreshVisibility();
				// A null continue key marks the last page and turns pull-up off; otherwise the
				// list returns to NORMAL for the next pull.
				if (continueKey == null) {
					listView.setPullUpState(LoadMoreState.FINISHED);
				} else {
					listView.setPullUpState(LoadMoreState.NORMAL);
				}
			}
		});
		return true;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		findHolder().setTitle(getContext().getString(R.string.liker_hidden_users_list_name));
		// The first page is requested as soon as the panel is created.
		loadNextPage();
	}

	@Override
	protected void onShowing() {
		super.onShowing();
		// Registered on each showing and dropped in onHiding, so menu selections made while
		// another panel is on top do not reach this list.
		MainApplication.eventBus.register(this, "HSIM_ACTIVITY_CONTEXT_ITEM_SELECTED", new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				MenuItem item = (MenuItem) arg;
				// Only the unhide item carrying adapter menu info is handled, and its position
				// indexes items as in the context menu.
				if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo && item.getItemId() == R.id.menuitem_likerlist_context_unhide) {
					AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					UserProfile user = (UserProfile) items.get(adapterContextMenuInfo.position);
					unhideUser(user);
				}
			}
		});
	}

	@Override
	protected void onHiding() {
		super.onHiding();
		MainApplication.eventBus.unregister(this, "HSIM_ACTIVITY_CONTEXT_ITEM_SELECTED");
	}

	@Override
	protected void destroy() {
		if (loader != null) {
			loader.flush();
		}
		super.destroy();
	}

}
