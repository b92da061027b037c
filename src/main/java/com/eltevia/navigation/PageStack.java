/*
 * Keeps a stack of pages in one RelativeLayout, each page with a header view layered above it, and
 * moves between them with horizontal slides. pushPage attaches a page on top, sets its bottom
 * margin, creates it and slides it in. popToPage finds the target page, slides the old top out,
 * and hands a TrimStackRunnable that detaches every page above the target. When the parent is a
 * TabPanel with a radio group, that tab bar is shown or hidden to match the incoming page's
 * keep-on-hide flag. Lifecycle callbacks, back presses and keep-on-hide are forwarded to the top
 * page.
 */
package com.eltevia.navigation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import java.util.Iterator;

public class PageStack extends ContainerPanel {

    /**
     * Gives the header height and the style of every header created here; a null argument falls
     * back to a default PanelStyle, so this field is never null.
     */
    public final PanelStyle config;

    /**
     * The first page attached becomes the root at index 0; it is not created here, that happens in
     * onCreate.
     */
    public PageStack(Context context, Panel p, PanelStyle config) {
        super(new RelativeLayout(context));
        if (config != null) {
            this.config = config;
        } else {
            this.config = new PanelStyle();
        }

        attachPage(p);
    }

    /**
     * Must run after attachPage, because the cast relies on the page root already holding
     * RelativeLayout params, which are margin params. The TabPanel cast relies on c being non-null
     * only when the parent is a TabPanel.
     */
    private void applyBottomMargin(Panel p) {
        ViewGroup c = getContainerGroup();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) p.getRootView().getLayoutParams();
        if (c != null && !p.isKeepOnHide()) {
            params.bottomMargin = ((TabPanel) getParentPanel()).getTabHeight();
        } else {
            params.bottomMargin = 0;
        }
        p.getRootView().setLayoutParams(params);
    }

    /**
     * Adding to the end of the list makes p the new top. The header is added after the page, so
     * RelativeLayout draws it above the page. A page that consumes touch gets no top margin and
     * fills the area under the header.
     */
    private void attachPage(Panel p) {
        getSubPanels().add(p);
        p.parent = this;

        PanelHeader holder = p.findHolder();

        if (holder == null) {
            holder = new PanelHeader(getContext(), config);
            p.setHolder(holder);
        }

        int headerHeight = PanelActivity.dpToPx(config.headerHeight);

        RelativeLayout.LayoutParams pageParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        if (!p.consumesTouch) {
            pageParams.topMargin = headerHeight;
        }

        getRootView().addView(p.getRootView(), pageParams);

        RelativeLayout.LayoutParams headerParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
        getRootView().addView(holder.rootView, headerParam);
    }

    /**
     * Removes the list entry, the page view and its header view, then destroys the page;
     * TrimStackRunnable calls this from the top down.
     */
    final void detachPage(Panel p) {
        getSubPanels().remove(p);

        getRootView().removeView(p.getRootView());

        PanelHeader holder = p.findHolder();
        if (holder != null) {
            getRootView().removeView(holder.rootView);
        }

        p.destroy();
    }

    /**
     * Null unless the parent is a TabPanel whose radio group is set.
     */
    private ViewGroup getContainerGroup() {
        return getParentPanel() instanceof TabPanel
                && ((TabPanel) getParentPanel()).radioGroup != null
                ? ((TabPanel) getParentPanel()).radioGroup : null;
    }

    public boolean pushPage(Panel next, boolean animation) {
        // Captured before attaching, since afterwards getTopPage returns next.
        Panel last = getTopPage();
        attachPage(next);
        applyBottomMargin(next);

        PanelHeader holder = next.findHolder();
        // No null check: attachPage has just set a new header when none was found.
        holder.showBackButton();

        next.onCreate();

        // When page is visible, handle the animation
        if (getState() != PanelState.HIDING && getState() != PanelState.HIDDEN) {
            ViewGroup container = getContainerGroup();
            if (animation) {
                if (container != null) {
                    // The tab bar slides left and is hidden at the end when next hides tabs, or is
                    // revealed and slides in from the right when next shows them; otherwise it is
                    // left as it is.
                    if (container.getVisibility() == View.VISIBLE && next.isKeepOnHide()) {
                        Animation slideOut = AnimationUtil.slideHorizontal(0, -getRootView().getWidth());
                        slideOut.setAnimationListener(new PushEndListener(this, container));
                        container.startAnimation(slideOut);
                    } else if (container.getVisibility() == View.GONE && !next.isKeepOnHide()) {
                        container.setVisibility(View.VISIBLE);
                        container.startAnimation(AnimationUtil.slideHorizontal(getRootView().getWidth(), 0));
                    }
                }

                if (last != null) {
                    // With a width of 1080, the old page and its header move from 0 to -1080,
                    // while next and its header move from 1080 to 0.
                    last.getRootView().startAnimation(AnimationUtil.slideHorizontal(0, -getRootView().getWidth()));

                    PanelHeader lastHolder = last.findHolder();
                    if (lastHolder != null) {
                        lastHolder.rootView.startAnimation(AnimationUtil.slideHorizontal(0, -getRootView().getWidth()));
                    }
                }

                Animation a = AnimationUtil.slideHorizontal(getRootView().getWidth(), 0);
                next.dismissWithAnimation(last, a, null /* action */);
                next.getRootView().startAnimation(a);

                holder = next.findHolder();
                if (holder != null) {
                    holder.rootView.startAnimation(AnimationUtil.slideHorizontal(getRootView().getWidth(), 0));
                }
            } else {
                if (container != null) {
                    if (next.isKeepOnHide()) {
                        container.setVisibility(View.GONE);
                    } else {
                        container.setVisibility(View.VISIBLE);
                    }
                }

                next.dismissWithAnimation(last, null /* animation */, null /* action */);
            }
        }

        // Returns true on every path.
        return true;
    }

    public boolean popToPage(Panel next, boolean animation) {
        boolean triggered = false;

        // The search compares by identity and leaves panelIndex at -1 when next is not in the
        // stack; for example, [A, B, C] with next B gives 1.
        int panelIndex = 0;
        Iterator<Panel> it = getSubPanels().iterator();

        while (true) {
            if (!it.hasNext()) {
                panelIndex = -1;
                break;
            }
            if (next == it.next()) {
                break;
            }
            panelIndex++;
        }

        if (panelIndex >= 0) {
            // A target that is already the top changes nothing, and the method returns false.
            if (panelIndex != getSubPanels().size() - 1) {

                // For [A, B, C] and index 1, this detaches C.
                Runnable runnable = new TrimStackRunnable(this, panelIndex);

                if (getState() != PanelState.HIDING && getState() != PanelState.HIDDEN) {
                    // This is never null here, because reaching this branch needs at least two
                    // pages.
                    Panel last = getTopPage();

                    ViewGroup container = getContainerGroup();
                    if (animation) {
                        if (container != null) {
                            if (container.getVisibility() == View.VISIBLE && next.isKeepOnHide()) {
                                // This mirrors pushPage in the opposite direction: the tab bar
                                // slides right and PopEndListener hides it.
                                Animation slideOut = AnimationUtil.slideHorizontal(0, getRootView().getWidth());
                                slideOut.setAnimationListener(new PopEndListener(this, container));
                                container.startAnimation(slideOut);
                            } else if (container.getVisibility() == View.GONE && !next.isKeepOnHide()) {
                                container.setVisibility(View.VISIBLE);
                                container.startAnimation(AnimationUtil.slideHorizontal(-getRootView().getWidth(), 0));
                            }
                        }

                        // The target and its header come in from the left (-width to 0), while the
                        // old top and its header leave to the right (0 to width).
                        next.getRootView().startAnimation(AnimationUtil.slideHorizontal(-getRootView().getWidth(), 0));

                        PanelHeader holder = next.findHolder();
                        if (holder != null) {
                            holder.rootView.startAnimation(AnimationUtil.slideHorizontal(-getRootView().getWidth(), 0));
                        }

                        Animation a = AnimationUtil.slideHorizontal(0, getRootView().getWidth());
                        // The runnable is handed to showWithAnimation instead of being run here.
                        last.showWithAnimation(next, a, runnable);
                        last.getRootView().startAnimation(a);

                        holder = last.findHolder();
                        if (holder != null) {
                            holder.rootView.startAnimation(AnimationUtil.slideHorizontal(0, getRootView().getWidth()));
                        }
                    } else {
                        if (container != null) {
                            if (next.isKeepOnHide()) {
                                container.setVisibility(View.GONE);
                            } else {
                                container.setVisibility(View.VISIBLE);
                            }
                        }

                        // As on the animated path, the old top is hidden and the stack trimmed at
                        // once, so a page pushed next stays and no destroyed page is hidden later.
                        last.showWithAnimation(next, null /* animation */, runnable);
                    }

                    triggered = true;
                } else {
                    // While hidden, the stack is trimmed at once with no transition.
                    runnable.run();
                    triggered = true;
                }

            }
        }

        return triggered;
    }

    @Override
    void onChildDismissed(Panel child, boolean animation) {
        // Only a dismissed top page with a page below it causes a pop; a root page or a page lower
        // in the stack is ignored.
        if (getSubPanels().size() > 1 && child == getTopPage()) {
            dismissPresentedPanel(animation);
        }
    }

    /**
     * Pops one level by targeting the second page from the top; with three pages that is index 1.
     */
    public boolean dismissPresentedPanel(boolean animation) {
        if (getSubPanels().size() >= 2) {
            return popToPage(getSubPanels().get(getSubPanels().size() - 2), animation);
        }

        return false;
    }

    /**
     * With a single page this returns false, and popToPage is not called.
     */
    public boolean popToRoot(boolean animation) {
        if (getSubPanels().size() >= 2) {
            return popToPage(getRootPage(), animation);
        }

        return false;
    }

    /**
     * TrimStackRunnable only removes indices above a non-negative target, so index 0 is never
     * detached that way.
     */
    public Panel getRootPage() {
        return getSubPanels().get(0);
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        Panel root = getSubPanels().get(0);

        applyBottomMargin(root);
        getRootPage().onCreate();
    }

    /**
     * Each of the four callbacks records the stack's own state and forwards only to the top page;
     * pages below receive none of them.
     */
    @Override
    protected void onShowing() {
        state = PanelState.SHOWING;
        getTopPage().onShowing();
    }

    @Override
    protected void onShown() {
        state = PanelState.SHOWN;
        getTopPage().onShown();
    }

    @Override
    protected void onHiding() {
        state = PanelState.HIDING;
        getTopPage().onHiding();
    }

    @Override
    protected void onHidden() {
        state = PanelState.HIDDEN;
        getTopPage().onHidden();
    }

    public Panel getTopPage() {
        return getSubPanels().get(getSubPanels().size() - 1);
    }

    @Override
    boolean isKeepOnHide() {
        return getTopPage().isKeepOnHide();
    }

    @Override
    protected boolean handleBackPress() {
        boolean handled = true;
        if (getSubPanels().size() <= 1) {
            if (dismissState != DismissState.DISABLED) {
                handled = false;
            }
        } else if (!getTopPage().handleBackPress()) {
            dismissPresentedPanel(true);
        }

        return handled;
    }

    @Override
    public void onDestroy() {
        getTopPage().onDestroy();
        super.onDestroy();
    }

    @Override
    Panel getTopPanel() {
        return getContainerGroup() != null ? getParentPanel().getTopPanel() : this;
    }

}
