/*
 * Supplies a ViewPager with one PromoteTemplateView per entry in the owning PromoteViewManager's
 * template list. Pages are built on demand and recorded in the manager's views map by position,
 * which the manager uses to route data to each page. Tearing a page down recycles its bitmap and
 * removes that entry. The manager's listener is asked to load a template when its page is built
 * and to release photo loaders when it is destroyed.
 */
package com.galmelin.instamessage.free.promote;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.util.Logger;

class PromotePagerAdapter extends PagerAdapter {
    final PromoteViewManager owner;
    private Context context;

    public PromotePagerAdapter(PromoteViewManager owner, Context context) {
        super();
        this.owner = owner;
        this.context = context;
    }

    @Override
    public int getCount() {
        if (owner.templates != null && owner.templates.size() > 0)
            return owner.templates.size();
        else
            return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Logger.debug("instantiate item " + position);
        PromoteTemplateView view = new PromoteTemplateView(context);
        // The page is registered before loadTemplate runs, so data the listener delivers for this
        // position can find the view in the map.
        owner.views.put(position, view);
        if (owner.listener != null)
            owner.listener.loadTemplate(position);
        ViewPager vp = (ViewPager) container;
        vp.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Logger.debug("recycle accured " + position);
        owner.listener.releasePhotoLoaders(position);
        PromoteTemplateView view = (PromoteTemplateView) object;
        if (view != null) {
            view.recycle();
        }
        ViewPager vp = (ViewPager) container;
        vp.removeView(view);
        // The key is boxed the same way as in instantiateItem, so this removes the entry for this
        // position.
        owner.views.remove(Integer.valueOf(position));
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

}
