/*
 * Holds a view together with the Panel that hosts it, a position, a request queue and an arbitrary
 * tag. The public constructor wraps an empty FrameLayout in the panel's context, and subclasses
 * can pass a view or a layout to inflate. release calls onRelease, an empty hook for subclasses.
 */
package com.eltevia.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import com.eltevia.navigation.Panel;
import com.eltevia.network.NetworkRequestQueue;

public class ViewWrapper {

    private View view;
    public Panel host;
    public int positionX = -1;
    public int positionY = -1;
    public NetworkRequestQueue displayOptions;
    private Object tag;

    public ViewWrapper(Panel host) {
        this(host, new FrameLayout(host.getContext()));
    }

    protected ViewWrapper(Panel host, View view) {
        this.host = host;
        this.view = view;
    }

    protected ViewWrapper(Panel host, int layoutResId) {
        // Inflating with no parent means the layout root's own layout params are not applied.
        this(host, LayoutInflater.from(host.getContext()).inflate(layoutResId, null));
    }

    public void release() {
        onRelease();
    }

    public void onRelease() {

    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Context getContext() {
        return view.getContext();
    }

    /**
     * Throws ClassCastException unless the view was created with an Activity context.
     */
    public Activity getActivity() {
        return (Activity) view.getContext();
    }

    public Object getTag() {
        return tag;
    }

    public View getView() {
        return view;
    }
}
