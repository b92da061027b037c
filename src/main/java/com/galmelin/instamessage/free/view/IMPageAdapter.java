/*
 * Feeds an IMPageControlViewPager's items into pager pages. instantiateItem creates a cell through
 * the pager, binds it to the item at that position and records it in the pager's cells map.
 * destroyItem releases and removes that same map entry. The page view itself is the key object, so
 * isViewFromObject compares by identity.
 */
package com.galmelin.instamessage.free.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.eltevia.view.ViewWrapper;

class IMPageAdapter extends PagerAdapter
{
	final IMPageControlViewPager pager;

	IMPageAdapter(IMPageControlViewPager pager) 
	{
		this.pager = pager;
	}

	@Override
	public int getCount() 
	{
		return pager.items.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) 
	{
		ViewWrapper vw = pager.createCell(position);
		vw.positionY = position;
		pager.cells.put(position, vw);

		vw.setTag(pager.items.get(position));
		((ViewPager) container).addView(vw.getView(), 0);
		return vw.getView();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) 
	{
		ViewWrapper vw = (ViewWrapper)pager.cells.get(position);
		vw.release();
		pager.cells.remove(position);
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) 
	{
		return view == object;
	}
}
