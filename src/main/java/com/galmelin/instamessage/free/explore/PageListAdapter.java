package com.galmelin.instamessage.free.explore;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager over prebuilt page views. pages and titles are parallel lists, so the title at index i
 * belongs to the page at index i.
 */
public class PageListAdapter extends PagerAdapter
{
    private final ArrayList titles;
    private final ArrayList pages;

    public PageListAdapter(ArrayList pages, ArrayList titles)
    {
        this.pages = pages;
        this.titles = titles;
    }

    @Override
    public int getCount()
    {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int i)
    {
        // titles must be at least as long as pages, or this index fails.
        return (CharSequence) titles.get(i);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // The prebuilt view itself is added and returned as the page key.
        View panelView = (View) pages.get(position);
        container.addView(panelView);
        return panelView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {

    }

    /**
     * Determines whether a page View is associated with a specific key object
     * as returned by {@link #instantiateItem(android.view.ViewGroup, int)}.
     *
     * @param view   Page View to check for association with <code>object</code>
     * @param object Object to check for association with <code>view</code>
     * @return true if <code>view</code> is associated with the key object <code>object</code>
     */
    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // The key from instantiateItem is the page view itself, so an identity check is enough.
        return view == object;
    }
}
