// Stand-in for android.support.v4.widget.DrawerLayout (Android support library; the served
// support-v4 r7 jar has no DrawerLayout and the later library is an AAR only). Only what the app
// calls: a layout whose first child is the content and whose child with layout_gravity start/left
// is a drawer that openDrawer/closeDrawer show and hide, reporting to one DrawerListener. The
// drawer opens and closes without animation; a tap outside the open drawer closes it.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public static final int STATE_IDLE = 0;

    public static final int STATE_DRAGGING = 1;

    public static final int STATE_SETTLING = 2;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    private DrawerListener listener;

    private boolean leftOpen;

    private boolean rightOpen;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Drawers start closed.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerSide(child) != 0) {
                child.setVisibility(View.GONE);
            }
        }
    }

    /** Gravity.LEFT or Gravity.RIGHT for a drawer child, 0 for content. */
    private int drawerSide(View child) {
        int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == -1) {
            return 0;
        }
        int absolute = Gravity.getAbsoluteGravity(gravity, getLayoutDirection());
        int horizontal = absolute & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT) {
            return horizontal;
        }
        return 0;
    }

    private int sideOf(int gravity) {
        int absolute = Gravity.getAbsoluteGravity(gravity, getLayoutDirection());
        return (absolute & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? Gravity.RIGHT : Gravity.LEFT;
    }

    private View findDrawer(int side) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerSide(child) == side) {
                return child;
            }
        }
        return null;
    }

    public boolean isDrawerOpen(int gravity) {
        return sideOf(gravity) == Gravity.RIGHT ? rightOpen : leftOpen;
    }

    /**
     * With no drawer child on that side, this stub returns quietly, unlike the support library's
     * DrawerLayout, which throws IllegalArgumentException.
     */
    public void openDrawer(int gravity) {
        int side = sideOf(gravity);
        View drawer = findDrawer(side);
        if (drawer == null || isDrawerOpen(gravity)) {
            return;
        }
        setOpen(side, true);
        drawer.setVisibility(View.VISIBLE);
        drawer.bringToFront();
        if (listener != null) {
            listener.onDrawerStateChanged(STATE_SETTLING);
            listener.onDrawerSlide(drawer, 1f);
            listener.onDrawerOpened(drawer);
            listener.onDrawerStateChanged(STATE_IDLE);
        }
    }

    /**
     * Here too a missing drawer is ignored, where the support library throws
     * IllegalArgumentException.
     */
    public void closeDrawer(int gravity) {
        int side = sideOf(gravity);
        View drawer = findDrawer(side);
        if (drawer == null || !isDrawerOpen(gravity)) {
            return;
        }
        setOpen(side, false);
        drawer.setVisibility(View.GONE);
        if (listener != null) {
            listener.onDrawerStateChanged(STATE_SETTLING);
            listener.onDrawerSlide(drawer, 0f);
            listener.onDrawerClosed(drawer);
            listener.onDrawerStateChanged(STATE_IDLE);
        }
    }

    private void setOpen(int side, boolean open) {
        if (side == Gravity.RIGHT) {
            rightOpen = open;
        } else {
            leftOpen = open;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return openDrawerOutside(ev) != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View drawer = openDrawerOutside(ev);
        if (drawer != null) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                closeDrawer(drawerSide(drawer));
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /** The open drawer when the touch lies outside it (on the dimmed content), else null. */
    private View openDrawerOutside(MotionEvent ev) {
        int[] sides = {Gravity.LEFT, Gravity.RIGHT};
        for (int side : sides) {
            View drawer = findDrawer(side);
            if (drawer != null && isDrawerOpen(side)) {
                float x = ev.getX();
                if (x < drawer.getLeft() || x > drawer.getRight()) {
                    return drawer;
                }
            }
        }
        return null;
    }
}
