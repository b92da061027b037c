/*
 * Shows a left-side navigation drawer whose grouped list holds the credit-earning items, then one
 * section per download-app group. The constructor builds the credit items and installs a drawer
 * listener. onCreate sizes the list, attaches a GroupedAdapter, fills it, and posts a request to
 * open the drawer. When the drawer closes, the listener dismisses the panel that presented this
 * page. destroy ends the "SideBar_Closed" analytics event and recycles the adapter.
 */
package com.galmelin.instamessage.free.activity.sidebar;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.credits.earn.CreditItem;
import com.galmelin.instamessage.free.credits.earn.CreditType;
import com.galmelin.instamessage.free.credits.earn.CreditsManager;
import com.galmelin.instamessage.free.credits.earn.EarnCreditCell;
import com.galmelin.instamessage.free.base.BaseListPage;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.view.listview.GroupedAdapter;
import com.eltevia.view.listview.HSIMListView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class SideBar extends BaseListPage {

	/**
	 * Computed once when the class loads, as 82% of the screen width with integer division; for
	 * example, a 1080-pixel-wide display gives 1080 * 82 / 100 = 885 pixels.
	 */
	static final int drawerWidth = PanelActivity.getDisplayMetrics().widthPixels * 82 / 100;

	DrawerLayout drawerLayout = null;

	/**
	 * Credit rows for section 0; getPanelClass checks whether this is empty to decide which cell
	 * class section 0 uses, so it must be set before the adapter asks for cells.
	 */
	final ArrayList items;


	/**
	 * Field initializers run right after the super constructor, so the root view inflated from
	 * R.layout.sidebar must already exist when this lookup runs.
	 */
	private final HSIMListView listView2 = (HSIMListView) getRootView().findViewById( R.id.left_drawer );

	public SideBar(Context context) {
		super(context, R.layout.sidebar);

		items = buildItems();
		drawerLayout = (DrawerLayout)getRootView();

		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            // drawer state changed
            @Override
            public void onDrawerStateChanged(int newState) {
                // Once the drawer settles idle and the START-side drawer is not open, the page is
                // dismissed without animation. The closed callback below may dismiss it as well.
                if (newState == DrawerLayout.STATE_IDLE && !drawerLayout.isDrawerOpen(Gravity.START)) {
                    // Either drawer state changes or the drawer closing can lead here, so
                    // dismissPanel may be called more than once for one close.
                    SideBar.this.dismissPanel(false);
                }
            }

            // drawer slide
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            // drawer closed
            @Override
            public void onDrawerClosed(View drawerView) {
               SideBar.this.dismissPanel(false);
            }

            // drawer opened
            @Override
            public void onDrawerOpened(View drawerView) {
                // Called once the drawer has fully opened; it replaces the transparent holder
                // background set in onCreate with an opaque color and sets up the title bar.
                findHolder().setBackgroundColor(0xff8f45d5);

                // Uses the remote "SideBarTitle" value when it is set, and otherwise falls back to
                // the bundled sidebar_title string.
                String text = RemoteConfigReader.getString("SideBarTitle", getContext().getResources().getString(R.string.sidebar_title));
                findHolder().setTitle(text);

                findHolder().setIconButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeDrawer();
                    }
                });
                findHolder().setIconResource(R.drawable.selector_side_button);
            }
        });
	}

	private ArrayList buildItems() {
        ArrayList list = CreditsManager.getCreditItems(false);
        // Non-premium users get a "go premium" entry inserted at index 0, so it appears above
        // every credit item.
        if (!AccountManager.getProfile().isPremium()) {
            list.add(0, new CreditItem(CreditType.GO_PREMIUM, R.drawable.sidebar_pa_icon,
                    IMApplication.getInstance().getText(R.string.pa_go_pa_account).toString(), "", ""));
        }
        return list;
    }

	private void populateSidebar() {

		// Section numbers must match getPanelClass: when credit items exist they take section 0
		// and download groups start at 1, otherwise groups start at 0. For example, non-empty
		// items plus two groups give sections 0, 1 and 2.
		int groupIndex = 0;

		if (!items.isEmpty()) {
			listView.addHeaderView(createGroupHeader(this.getContext().getResources().getString(R.string.app_name)));
			listView.addItems(0, items);
			groupIndex = 1;
		}

		for (SideBarGroup group : (ArrayList<SideBarGroup>) CreditsManager.getDownloadAppItems()) {
			listView.addHeaderView(createGroupHeader(group.title));
			for (SideBarItem item : (ArrayList<SideBarItem>) group.items) {
				listView.addItem(groupIndex, item);
				addItem(item.imageUrl);
			}
			groupIndex++;
		}
	}

	protected View createGroupHeader(String caption) {
		View returnView = null;
		// An empty caption produces no inflated view, and null is returned to the caller.
		if (!TextUtils.isEmpty(caption)) {
			returnView = LayoutInflater.from(getContext()).inflate(R.layout.sidebar_group, null);
			TextView tvCaption = (TextView) returnView.findViewById(R.id.tv_group_name);
			tvCaption.setText(caption);
		}
		return returnView;
	}

	@Override
	public void dismissPanel(boolean animated) {
		// The animated flag is ignored, and the presenting panel is always dismissed without
		// animation; nothing happens when there is no presenting panel.
		Panel p =
		this.findPresentingPanel();
		if(p != null){
			p.dismissPanel(false);
		}
	}

	public void closeDrawer(){
		drawerLayout.closeDrawer(Gravity.START);
	}

	@Override
	protected void onCreate() {
		super.onCreate();

		// Overrides only the width; the other layout parameters from the XML are kept.
		ViewGroup.MarginLayoutParams paramW = (ViewGroup.MarginLayoutParams)listView2.getLayoutParams();
		paramW.width = drawerWidth;
		listView2.setLayoutParams(paramW);

		listView = new GroupedAdapter(this) {
			@Override
			protected Class getPanelClass(int section, int row) {
				if ((section == 0) && !items.isEmpty()) {
					return EarnCreditCell.class;
				}
				return EarnFreeCreditsCell.class;
			}
		};
		listView2.setAdapter(listView);

		// Redraws the list each time the app returns to the foreground, so rows whose state may
		// have changed are refreshed.
		MainApplication.eventBus.register(this, "HSIM_APP_ENTER_FOREGROUND", new Observer() {
			@Override
			public void update(Observable observable, Object o){
				listView.notifyChanged();
			}
		});

		populateSidebar();

		// Starts transparent; onDrawerOpened sets the visible color once the drawer is open.
		findHolder().setBackgroundColor(0);

		// Posting defers the open until the current UI work, including the adapter setup above,
		// has finished.
		drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerLayout.openDrawer(Gravity.START);
			}
		});

	}

	@Override
	public void onDestroy() {
		// Dismisses the presenting panel before the base class tears this page down.
		dismissPanel(false);
		super.onDestroy();
	}

	@Override
	protected void destroy() {
		FlurryReporter.endEvent("SideBar_Closed");
		if (listView != null) {
			listView.recycle();
		}
		super.destroy();
	}
}
