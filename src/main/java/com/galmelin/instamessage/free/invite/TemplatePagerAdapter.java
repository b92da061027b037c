/*
 * Pager adapter over the owner's templates array. Each page renders that template's share image
 * for the session and records it in the owner's pages map under its position.
 */
package com.galmelin.instamessage.free.invite;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

class TemplatePagerAdapter extends PagerAdapter {
	private Context context;
	final InviteTemplatePager owner;

	public TemplatePagerAdapter(InviteTemplatePager owner, Context context) {
		this.owner = owner;
		this.context = context;
	}

	@Override
	public int getCount() {
		return owner.templates.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		InvitationShowView invitationShowView = new InvitationShowView(this.context);
		invitationShowView.renderShareImage(this.owner.session, this.owner.templates[position]);
		// Registering here lets the owner find the current page's share bitmap and release the
		// bitmaps it holds.
		this.owner.pages.put(Integer.valueOf(position), invitationShowView);
		((ViewPager) container).addView(invitationShowView);
		return invitationShowView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The page's bitmap is cleared before the view is removed, and its map entry is dropped so
		// the owner never returns a destroyed page.
		InvitationShowView invitationShowView = (InvitationShowView) object;
		if (invitationShowView != null) {
			invitationShowView.clearBitmap();
		}
		((ViewPager) container).removeView(invitationShowView);
		this.owner.pages.remove(Integer.valueOf(position));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
