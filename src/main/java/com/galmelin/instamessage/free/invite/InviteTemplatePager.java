/*
 * Runs the ViewPager of invitation templates for one InviteView session. initTemplates installs
 * the adapter and selects the session's template. A page change then updates currentIndex and
 * selectedTemplate, resets the session's template-used state and refreshes the premium prompt. The
 * adapter fills pages with the rendered InvitationShowView for each position, and
 * getCurrentShareBitmap and releasePages read from that map.
 */
package com.galmelin.instamessage.free.invite;

import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.eltevia.navigation.PanelActivity;

import java.util.HashMap;

public class InviteTemplatePager {
	private ViewPager pager;
	private TemplatePagerAdapter adapter;
	int currentIndex = 0;
	public String selectedTemplate;
	HashMap pages = new HashMap();
	InviteView session;
	String[] templates;

	public InviteTemplatePager(ViewPager pager) {
		this.pager = pager;
		// The pager's height is set to the screen width, which makes it square.
		this.pager.getLayoutParams().height = PanelActivity.getDisplayMetrics().widthPixels;
		bindPagerListener();
	}

	private void bindPagerListener() {
		ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentIndex = position;
				selectedTemplate = templates[position];
				session.resetTemplateUsed();
				if(session instanceof AddFriendsInviteView){
        			FlurryReporter.logEvent("AddInvitationView_Template_Swipe", new HashMap());
        		}
        		else{
        			FlurryReporter.logEvent("InviteView_Template_Swipe", new HashMap());
        		}
				session.controlView.refreshPaPrompt();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		};
		pager.setOnPageChangeListener(onPageChangeListener);

	}

	/**
	 * Calls clearBitmap on each page still held in the map, without removing the pages from it.
	 */
	public void releasePages() {
		if (pages != null) {
			for (Object page : pages.values()) {
				InvitationShowView invitationShowView = (InvitationShowView) page;
				if (invitationShowView != null) {
					invitationShowView.clearBitmap();
				}
			}
		}
	}

	public void initTemplates(InviteView session, String selectedTemplate, String[] templates) {
		this.session = session;
		this.templates = templates;
		adapter = new TemplatePagerAdapter(this, pager.getContext());
		pager.setAdapter(adapter);
		// If no template matches, currentIndex keeps its value, 0 on first use, so the first
		// template is selected.
		for (int i = 0; i < templates.length; i += 1) {
			if (selectedTemplate.equals(templates[i])) {
				pager.setCurrentItem(i);
				currentIndex = i;
			}
		}
		this.selectedTemplate = templates[currentIndex];
		session.controlView.refreshPaPrompt();
		session.resetTemplateUsed();
	}

	public Bitmap getCurrentShareBitmap() {
		// Keys are boxed Integers, so the int index autoboxes to a matching key. The result is
		// null when that page has not been instantiated.
		InvitationShowView invitationShowView = (InvitationShowView) pages.get(currentIndex);
		if (invitationShowView != null) {
			return ((InvitationShowView) pages.get(currentIndex)).getShareBitmap();
		} else {
			return null;
		}

	}
}
