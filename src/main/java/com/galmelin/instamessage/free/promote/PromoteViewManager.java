/*
 * Owns the promotion ViewPager and routes template data between the page listener and the
 * PromoteTemplateView for each position. bindData must run before any page exists: it stores the
 * listener and template list and attaches a new PromotePagerAdapter. The adapter fills the views
 * map as pages are instantiated and removes entries as they are destroyed. Calls addressed by
 * position reach a page only while that page is in the map; otherwise they return null or do
 * nothing.
 */
package com.galmelin.instamessage.free.promote;

import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.RelativeLayout;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.photoview.MediaList;
import com.galmelin.instamessage.free.view.HSViewPager;
import com.eltevia.navigation.PanelActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PromoteViewManager {
    /**
     * Template maps carrying keys such as "isNew" and "templateName"; the adapter's page count and
     * page selection both read from this list.
     */
    ArrayList templates;
    private HSViewPager viewPager;
    private RelativeLayout container;
    private PromotePagerAdapter adapter;
    public int currentIndex = 0;
    /**
     * Live pages keyed by boxed position, maintained by PromotePagerAdapter.
     */
    HashMap views = new HashMap();
    PromoteMePage listener;

    public PromoteViewManager(RelativeLayout container) {
        this.container = container;
        initViewPager();
        bindPageListener();
    }

    private void initViewPager() {
        viewPager = (HSViewPager) container.findViewById(R.id.viewpager_promote_show);
        int width = PanelActivity.getDisplayMetrics().widthPixels;
        // The pager is made square: its height is set to the screen width in pixels.
        viewPager.getLayoutParams().height = width;
    }

    private void bindPageListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Records the position and notifies the listener. If the template is flagged new, its
            // name is removed from PromoteTemplateManager's new-template list. The layout is then
            // updated for the position.
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                if (listener != null)
                    listener.setSelectedTemplate(position);
                HashMap templateData = (HashMap) templates.get(position);
                Boolean isNew = (Boolean) templateData.get("isNew");
                if (isNew != null) {
                    if (isNew.booleanValue() == true) {
                        PromoteTemplateManager.removeNewTemplateName(String.valueOf(templateData.get("templateName")));
                    }
                }
                listener.updateLayoutForTemplate(position);
            }
        });
    }

    /**
     * Positions that currently hold a page, in HashMap iteration order, which is not sorted.
     */
    public ArrayList getViewIndexes() {
        ArrayList indexes = new ArrayList();
        if (views != null && views.size() > 0) {
            Iterator i = views.keySet().iterator();
            while (i.hasNext()) {
                int index = ((Integer) i.next()).intValue();
                indexes.add(index);
            }
            return indexes;
        } else {
            return indexes;
        }
    }

    /**
     * Delegates to the page's setData; returns that template's elements, or null when the page is
     * not instantiated.
     */
    public ArrayList getTemplateElements(HashMap templateData, int index) {
        PromoteTemplateView view = (PromoteTemplateView) views.get(index);
        if (view != null) {
            return view.setData(templateData);
        } else {
            return null;
        }
    }

    public ArrayList getTemplateElementsWithPhotos(HashMap templateData, MediaList mediaList, int index, int selectedIndex) {
        PromoteTemplateView view = (PromoteTemplateView) views.get(index);
        if (view != null) {
            return view.resetTemplate(templateData, mediaList, selectedIndex);
        } else {
            return null;
        }
    }

    /**
     * The listener is asked to load the template before the pager moves, and the layout is updated
     * for the same index afterwards.
     */
    public void selectPage(int index) {
        listener.loadTemplate(index);
        viewPager.setCurrentItem(index);
        listener.updateLayoutForTemplate(index);
    }

    public void bindData(PromoteMePage listener, ArrayList templates) {
        this.listener = listener;
        this.templates = templates;
        adapter = new PromotePagerAdapter(this, container.getContext());
        viewPager.setAdapter(adapter);
    }

    public Bitmap getShareBitmap() {
        // currentIndex follows onPageSelected and starts at 0.
        PromoteTemplateView view = (PromoteTemplateView) views.get(Integer.valueOf(currentIndex));
        if (view != null) {
            return view.getShareBitmap();
        } else {
            return null;
        }
    }

    public void onElementLoaded(HashMap elementData, int index) {
        PromoteTemplateView view = (PromoteTemplateView) views.get(index);
        if (view != null)
            view.onElementLoaded(elementData);
    }

    public void onElementUpdated(HashMap elementData, int index) {
        PromoteTemplateView view = (PromoteTemplateView) views.get(index);
        if (view != null)
            view.onElementUpdated(elementData);
    }

    /**
     * Recycles every held page's bitmap and loaders while keeping the map entries, then drops the
     * adapter, so refresh needs bindData to run again first.
     */
    public void clear() {
        if (views != null) {
            Iterator iterator = views.entrySet().iterator();
            while (iterator.hasNext()) {
                PromoteTemplateView v = (PromoteTemplateView) ((Map.Entry) iterator.next()).getValue();
                if (v != null)
                    v.recycle();
            }
        }
        adapter = null;
    }

    public void refresh() {
        // Makes the pager re-read getCount from the current template list.
        adapter.notifyDataSetChanged();
    }
}
