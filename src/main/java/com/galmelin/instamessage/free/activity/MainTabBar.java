/*
 * Bottom tab bar with five tabs at indexes 0 to 4, built on TabPanel with the maintabbar layout.
 * initRadios looks up each tab's icon, label and container, wires the clicks to selectTab and
 * selects the given index. setTabChecked then swaps the tab's icon and text style for its state,
 * and calls switchTo for a newly selected index. Each tab change is reported as a Tab_Switched
 * event that names the tab.
 */
package com.galmelin.instamessage.free.activity;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.eltevia.navigation.OnTabChangedListener;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.navigation.TabPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class MainTabBar extends TabPanel {

	public MainTabBar(Context context, ArrayList<Panel> tabIndexList) {
		super(context, R.layout.maintabbar, tabIndexList, 2);
		
		// Lets child views draw past the bar's bounds.
		getRootView().setClipChildren(false);
		
		setListener(new OnTabChangedListener() {
            @Override
            public void onTabChanged(int newTabIndex, int lastTabIndex) {
                // Indexes outside 0 to 4 log the event with an empty parameter map.
                Map<String, String> param = new HashMap<String, String>();
                if (newTabIndex == 0) {
                    param.put("tabName", "friends");  
                } else if (newTabIndex == 1) {
                    param.put("tabName", "chats");
                } else if (newTabIndex == 2) {
                    param.put("tabName", "discover");
                } else if (newTabIndex == 3) {
                    param.put("tabName", "profile");
                } else if (newTabIndex == 4) {
                    param.put("tabName", "settings");
                }
                FlurryReporter.logEvent("Tab_Switched", param);
            }
		});
	}
	
	private void bindTabClick(View tab, final int tabIndex) {
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selects only when getSelectedIndex() is non-negative and differs from this tab,
				// so tapping the current tab again does nothing.
				if(getSelectedIndex() >= 0 && getSelectedIndex() != tabIndex)
					selectTab(tabIndex);
			}
		});
	}
	
	/**
	 * Labels longer than 8 characters get 10dip text and all others 12dip, so a 9-character label
	 * shrinks to 10. It is re-run after each setTextAppearance because a style can reset the text
	 * size.
	 */
	private void adjustTabTextSize(TextView v) {
		if(null != v)
		{
                String str = v.getText().toString();
                
                if(str.length() > 8)
                {
                        v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                }
                else {
                        v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                }
		}
	}

	/**
	 * Filled in initRadios and null before it runs; setTabChecked dereferences these views, so it
	 * must not run earlier.
	 */
	private ImageView friendsIcon;
	private ImageView chatsIcon;
	private ImageView exploreIcon;
	private ImageView profileIcon;
	private ImageView settingsIcon;
	
	private TextView friendsLabel;
	private TextView chatsLabel;
	private TextView exploreLabel;
	private TextView profileLabel;
	private TextView settingsLabel;
	
	private View friendsTab;
	private View chatsTab;
	private View exploreTab;
	private View profileTab;
	private View settingsTab;
	
	@Override
	protected void initRadios(int defaultSel) {
		
		View rootBar = getRootView();
		
		friendsIcon = (ImageView)rootBar.findViewById(R.id.iv_tab_friends);
		chatsIcon = (ImageView)rootBar.findViewById(R.id.iv_tab_chats);
		exploreIcon = (ImageView)rootBar.findViewById(R.id.iv_tab_explore);
		profileIcon = (ImageView)rootBar.findViewById(R.id.iv_tab_profile);
		
		friendsLabel = (TextView)rootBar.findViewById(R.id.tv_tab_friends);
		chatsLabel = (TextView)rootBar.findViewById(R.id.tv_tab_chats);
		exploreLabel = (TextView)rootBar.findViewById(R.id.tv_tab_explore);
		profileLabel = (TextView)rootBar.findViewById(R.id.tv_tab_profile);
		
		friendsTab = rootBar.findViewById(R.id.rl_tab_friends);
		chatsTab = rootBar.findViewById(R.id.rl_tab_chats);
		exploreTab = rootBar.findViewById(R.id.rl_tab_explore);
		profileTab = rootBar.findViewById(R.id.rl_tab_profile);
		
		settingsIcon = (ImageView)rootBar.findViewById(R.id.iv_tab_settings);
		settingsTab = rootBar.findViewById(R.id.rl_tab_settings);
		settingsLabel = (TextView)rootBar.findViewById(R.id.tv_tab_settings);
		
		adjustTabTextSize(friendsLabel);
		adjustTabTextSize(chatsLabel);
		adjustTabTextSize(exploreLabel);
		adjustTabTextSize(profileLabel);
		adjustTabTextSize(settingsLabel);
		
		// The indexes here must match the index checks in setTabChecked and the tab names in the
		// change listener.
		bindTabClick(friendsTab,0);
		bindTabClick(chatsTab,1);
		bindTabClick(exploreTab,2);
		bindTabClick(profileTab,3);
		bindTabClick(settingsTab,4);
		
		selectTab(defaultSel);

	}

	/**
	 * Looks up the TextView whose view id equals tabIndex. An empty or null label makes it
	 * INVISIBLE, which keeps its space; any other text shows it.
	 */
	public void setTabBadge(int tabIndex, String label) {
		final TextView tvLabelRedoPoint = (TextView)getRootView().findViewById(tabIndex);
		if(TextUtils.isEmpty(label)) {
			tvLabelRedoPoint.setVisibility(View.INVISIBLE);
		} 
		else {
			tvLabelRedoPoint.setVisibility(View.VISIBLE);
			tvLabelRedoPoint.setText(label);
		}
	}
	
	@Override
	protected int getTabHeight() {	
		// 56dp converted to pixels for the current screen density.
		return PanelActivity.dpToPx(56);
	}
	
	@Override
	protected void setTabChecked(int tabIndex, boolean isSelected) {
		// Negative indexes, such as -1, are ignored entirely.
		if(-1 < tabIndex) {
			int tabTextappearance;
			if (isSelected) {
				tabTextappearance = R.style.tab_selected_font;
			} else {
				tabTextappearance = R.style.tab_normal_font;
			}

			if(0 == tabIndex)
			{
				friendsIcon.setImageResource(isSelected?R.drawable.tab_friends_selected:R.drawable.tab_friends);
				friendsLabel.setTextAppearance(getContext(), tabTextappearance); 
			}
			else if(1 == tabIndex)
			{
				chatsIcon.setImageResource(isSelected?R.drawable.tab_chat_selected:R.drawable.tab_chat);
				chatsLabel.setTextAppearance(getContext(), tabTextappearance);
			}
			else if(2 == tabIndex)
			{
				exploreIcon.setImageResource(isSelected?R.drawable.tab_explore_selected:R.drawable.tab_explore);
				exploreLabel.setTextAppearance(getContext(), tabTextappearance);  
			}
			else if(3 == tabIndex)
			{
				profileIcon.setImageResource(isSelected?R.drawable.tab_profile_selected:R.drawable.tab_profile);
				profileLabel.setTextAppearance(getContext(), tabTextappearance);
				
			}
			else if(4 == tabIndex)
			{
				settingsIcon.setImageResource(isSelected?R.drawable.tab_settings_selected:R.drawable.tab_settings);
				settingsLabel.setTextAppearance(getContext(), tabTextappearance);
			}

			// All five labels are resized, not only the one restyled above.
			adjustTabTextSize(friendsLabel);
			adjustTabTextSize(chatsLabel);
			adjustTabTextSize(exploreLabel);
			adjustTabTextSize(profileLabel);
			adjustTabTextSize(settingsLabel);
					
			// Only selection switches the content; deselecting just restyles the tab.
			if (isSelected) {
				switchTo(tabIndex);
			}
		}
	}
}
