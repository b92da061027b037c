/*
 * Builds a tree of screen panels, each owning a root view group; parents put child views into
 * their layout and pass lifecycle transitions (showing, shown, hiding, hidden) down to their sub
 * panels. Transitions go through showWithAnimation and dismissWithAnimation, which fire the "-ing"
 * callbacks at once and the "-ed" callbacks after an optional animation ends, masking the top
 * panel against taps meanwhile. A panel can present another panel over the host activity's stack
 * and later dismiss it, restoring the panel beneath. Destroy unregisters events and callbacks,
 * stops timers and animators, destroys presented and sub panels, and detaches the root view. Bus
 * and store are handed from a parent to each sub panel when it is added.
 */
package com.eltevia.navigation;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.tormerio.util.Logger;
import com.eltevia.events.Callback;
import com.eltevia.events.CallbackRegistry;
import com.eltevia.events.EventBus;
import com.eltevia.events.MainApplication;
import com.eltevia.util.RepeatTimer;
import com.eltevia.view.ViewAnimator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;

/**
 *  Panel 提供了页面导航的接口
 *  对于 contentView 的布局是由使用者创建好的
 */


public class Panel {

    /**
     * Header bound to this panel by setHolder; visibility setters mirror onto its root view, and
     * findHolder searches upward for one.
     */
    PanelHeader holder;
    /**
     * Click-absorbing overlay covering rootView while the panel is disabled; setEnabled creates
     * and removes it on a posted task.
     */
    FrameLayout mask;
    final ViewGroup rootView;


    /**
     * Passed to each sub panel in addSubPanelAt, so it must be set before children are added for
     * them to share it.
     */
    private CallbackRegistry store;
    private EventBus bus;


    /**
     * Set by addSubPanelAt, by TabPanel.onCreate, or to the root panel by presentInternal; cleared
     * in destroy. dismissPanel returns early while it is null.
     */
    Panel parent;
    /**
     * Panel whose present call showed this one; dismissPanel routes back through it.
     */
    private Panel presenter;
    /**
     * At most one at a time: presentInternal refuses a new one until this is cleared after
     * dismissal.
     */
    Panel presentedPanel;
    private PresentStyle presentStyle;

    /**
     * Advanced by the lifecycle callbacks; addSubPanelAt reads it to replay transitions onto a
     * late-added child.
     */
    PanelState state = PanelState.INIT;
    private boolean enabled = true;
    private final ArrayList<Panel> subPanels = new ArrayList<>();
    /**
     * TabPanel hides its tab bar while a selected tab has this set.
     */
    private boolean keepOnHide = false;
    boolean consumesTouch = false;
    private final ArrayList<Callback> storeCallbacks = new ArrayList<>();
    /**
     * Timers from postDelayed that have not fired yet; each removes itself when it runs, and
     * destroy stops the rest.
     */
    final ArrayList<RepeatTimer> pendingTasks = new ArrayList<>();
    /**
     * Animations registered through addViewHandler; onHidden jumps them to their end state and
     * destroy cancels them.
     */
    private final ArrayList<ViewAnimator> viewHandlers = new ArrayList<>();
    /**
     * Entries are run and removed by runPendingActions once state matches one of their states.
     */
    private final ArrayList<PendingAction> waitingActions = new ArrayList<>();


    /**
     * Handle of the one outstanding transition-completion timer; each new transition stops it
     * first so an interrupted transition's completion never runs.
     */
    RepeatTimer pendingTask;
    ViewGroup contentGroup;
    private Runnable destroyCallback;
    /**
     * Read by the parent's handleBackPress, not by this panel's own.
     */
    DismissState dismissState = DismissState.NOT_DEAL;
    /**
     * Set once dismissPanel starts, so repeated dismiss calls return early.
     */
    boolean dismissing = false;


    /**
     * Every constructor makes the root clickable so taps stop here instead of reaching panels
     * drawn beneath.
     */
    public Panel(Context context) {
        this.rootView = new FrameLayout(context);
        this.rootView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        rootView.setClickable(true); // 截获点击事件
    }


    /**
     * Inflated without a parent, so the layout's own root layout params are not applied until the
     * view is added to a container.
     */
    public Panel(Context context, int layoutID) {
        this.rootView = (ViewGroup) LayoutInflater.from(context).inflate(layoutID, null);

        rootView.setClickable(true); // 截获点击事件
    }

    public Panel(ViewGroup rootView) {
        this.rootView = rootView;

        rootView.setClickable(true); // 截获点击事件
    }


    /**
     * The view is already attached to container, so addSubPanelAt later skips its addView and
     * ignores the container it is given.
     */
    public Panel(ViewGroup container, int layoutID) {
        LayoutInflater.from(container.getContext()).inflate(layoutID, container);

        // the inflated layout is the last child of the container
        this.rootView = (ViewGroup) container.getChildAt(container.getChildCount() - 1);


        rootView.setClickable(true); // 截获点击事件
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    /**
     * Throws ClassCastException unless the application object is a MainApplication.
     */
    public MainApplication getApp() {
        return (MainApplication) getContext().getApplicationContext();
    }

    /**
     * Requires the panel's context to be the PanelActivity itself; a panel built with any other
     * context fails here.
     */
    public PanelActivity getHost() {
        return (PanelActivity) getContext();
    }

    /**
     * Presented panels are parented to this main panel rather than to their presenter.
     */
    public Panel getRoot() {
        return getHost().getMainPanel();
    }

    /**
     * Starts at the parent, not this panel, and returns the nearest PageStack ancestor or null at
     * the top of the tree.
     */
    public PageStack findPresentingPanel() {
        Panel local = this.parent;
        while (local != null) {
            if (local instanceof PageStack) {
                return (PageStack) local;
            }
            local = local.parent;
        }
        return null;
    }

    public TabPanel findTabPanel() {
        Panel local = this.parent;
        while (local != null) {
            if (local instanceof TabPanel) {
                return (TabPanel) local;
            }
            local = local.parent;
        }
        return null;
    }

    /**
     * TabPanel extends ContainerPanel, so a TabPanel ancestor also matches this walk.
     */
    public ContainerPanel findContainerPanel() {
        Panel local = this.parent;
        while (local != null) {
            if (local instanceof ContainerPanel) {
                return (ContainerPanel) local;
            }
            local = local.parent;
        }
        return null;
    }

    public Context getContext() {
        return rootView.getContext();
    }

    public Panel getParentPanel() {
        return parent;
    }

    /**
     * Returns the live list, not a copy; TabPanel's constructor fills it directly.
     */
    public List<Panel> getSubPanels() {
        return subPanels;
    }

    public Panel getPresentedPanel() {
        return presentedPanel;
    }

    public Panel getPresenter() {
        return presenter;
    }


    /**
     * find the header of this panel or of the nearest ancestor that has one
     */
    public PanelHeader findHolder() {
        // Unlike the find methods above, the search starts at this panel itself.
        Panel local = this;
        while (local.holder == null) {
            local = local.parent;
            if (local == null) {
                return null;
            }
        }
        return local.holder;
    }


    public void setVisible() {
        getRootView().setVisibility(View.VISIBLE);
        if (holder != null) {
            holder.rootView.setVisibility(View.VISIBLE);
        }
    }

    public void setInvisible() {
        getRootView().setVisibility(View.INVISIBLE);
        if (holder != null) {
            holder.rootView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * GONE frees the layout space, unlike INVISIBLE; TabPanel uses it for unselected tabs.
     */
    public void setGone() {
        getRootView().setVisibility(View.GONE);
        if (holder != null) {
            holder.rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Panel that transitions disable: climbs to the parent while a header exists here or above,
     * otherwise returns this panel; TabPanel overrides it to stop the climb at itself.
     */
    Panel getTopPanel() {
        if (findHolder() != null) {
            return getParentPanel().getTopPanel();
        } else {
            return this;
        }
    }

    public PanelState getState() {
        return state;
    }

    public boolean isAlive() {
        return state != PanelState.DESTROY;
    }

    public boolean isVisible() {
        return getRootView().getVisibility() == View.VISIBLE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected void onCreate() {
    }

    /**
     * State is set before children are notified so a child added during the callback gets the same
     * replay; iterating a copy keeps the loop intact if a callback adds or removes sub panels.
     */
    protected void onShowing() {
        state = PanelState.SHOWING;
        for (Panel panel : new ArrayList<>(subPanels)) {
            panel.onShowing();
        }
        runPendingActions();
    }

    protected void onShown() {
        state = PanelState.SHOWN;
        for (Panel panel : new ArrayList<>(subPanels)) {
            panel.onShown();
        }
        runPendingActions();
    }

    protected void onHiding() {
        state = PanelState.HIDING;
        for (Panel panel : new ArrayList<>(subPanels)) {
            panel.onHiding();
        }
        runPendingActions();
    }

    /**
     * clearViews finishes running view animations before pending actions for HIDDEN run.
     */
    protected void onHidden() {
        state = PanelState.HIDDEN;
        for (Panel panel : new ArrayList<>(subPanels)) {
            panel.onHidden();
        }
        clearViews();

        runPendingActions();
    }

    public void onDestroy() {
    }


    public void clearViews() {
        for (ViewAnimator handler : new ArrayList<>(viewHandlers)) {
            handler.showImmediately();
        }
        viewHandlers.clear();
    }

    public String getTag() {
        return "";
    }

    /**
     * Offers the press to sub panels newest first. A child that does not consume it but is marked
     * DISMISS is removed, and the press counts as consumed. Example: subPanels [A, B], B returns
     * false with NOT_DEAL, and A returns false with DISMISS, so A is removed and the result is
     * true. If no child acts, the press is consumed only when this panel is DISABLED.
     */
    protected boolean handleBackPress() {
        for (int i = subPanels.size() - 1; i >= 0; i--) {
            Panel panel = subPanels.get(i);
            if (panel.handleBackPress()) {
                return true;
            }
            if (panel.dismissState == DismissState.DISMISS) {
                removeSubPanel(panel);
                return true;
            }
        }
        return dismissState == DismissState.DISABLED;
    }

    /**
     * State goes to DESTROY first, so postDelayed and addViewHandler refuse new work during
     * teardown; then the onDestroy hook runs, then actions waiting for DESTROY, and the destroy
     * callback runs last of all.
     */
    protected void destroy() {
        state = PanelState.DESTROY;
        this.onDestroy();
        runPendingActions();

        // unregister all event and callbacks
        MainApplication.eventBus.unregisterOwner(this);
        if (bus != null) {
            bus.unregisterOwner(this);
        }

        if (store != null) {
            for (Callback callback : storeCallbacks) {
                store.unregister(callback);
            }
        }
        for (RepeatTimer timer : pendingTasks) {
            timer.stop();
        }
        pendingTasks.clear();

        for (ViewAnimator handler : viewHandlers) {
            handler.cancel();
        }
        viewHandlers.clear();


        if (pendingTask != null) {
            pendingTask.stop();
            pendingTask = null;
        }

        // The presented panel is destroyed along with its presenter.
        if (presentedPanel != null) {
            presentedPanel.destroy();
            presentedPanel = null;
        }

        // destroy all sub panels
        for (int i = subPanels.size() - 1; i >= 0; i--) {
            subPanels.get(i).destroy();
        }

        // The root is removed from whichever view currently holds it, which may be a container
        // other than the parent panel's root.
        ViewGroup parent = ((ViewGroup) rootView.getParent());
        if (parent != null) {
            parent.removeView(rootView);
        }

        this.parent = null;

        if (destroyCallback != null) {
            destroyCallback.run();
        }
    }

    public void setStore(CallbackRegistry store) {
        this.store = store;
    }

    public void setBus(EventBus bus) {
        this.bus = bus;
    }

    /**
     * Links both ways; holder must not be null.
     */
    void setHolder(PanelHeader holder) {
        this.holder = holder;
        this.holder.panel = this;
    }

    /**
     * 移除一个子页面
     */
    public void removeSubPanel(Panel panel) {
        // Removing a panel that is not a direct child only logs an error.
        if (panel.parent != this) {
            Logger.error("The subpanel(" + panel + ") has not added to this panel(" + this + ")");
        } else {

            panel.showWithAnimation(null, null, null); // 保证 onHiding onHidden 被调用

            subPanels.remove(panel);
            panel.destroy();
        }
    }

    /********************** 页面控制相关 ******************/
    public void addSubPanel(Panel panel, ViewGroup container) {
        addSubPanelAt(panel, container, -1);
    }

    public void addSubPanel(Panel panel) {
        addSubPanel(panel, this.rootView);
    }

    /**
     * 添加一个子页面
     */
    public void addSubPanelAt(Panel panel, ViewGroup container, int position) {
        // A panel that already has a parent is logged and left unchanged.
        if (panel.parent != null) {
            Logger.error("The subpanel(" + panel + ") already has a parent panel(" + panel.parent + ")");
        } else {
            subPanels.add(panel);
            panel.parent = this;

            if (panel.rootView.getParent() == null) {
                container.addView(panel.rootView, position);
            }
            panel.setBus(bus);
            panel.setStore(store);
            panel.onCreate();
            if (this.state == PanelState.SHOWING || this.state == PanelState.SHOWN) {
                panel.onShowing();
            }
            if (this.state == PanelState.SHOWN) {
                panel.onShown();
            }
            if (this.state == PanelState.HIDING || this.state == PanelState.HIDDEN) {
                panel.onHiding();
            }
            if (this.state == PanelState.HIDDEN) {
                panel.onHidden();
            }
        }
    }

    /**
     * this function shows the panel on the top of children
     */
    void dismissWithAnimation(final Panel restoredPanel, Animation animation, final Runnable runnable) {
        // Stops the completion of any earlier transition so its callbacks cannot run after this
        // one's.
        if (pendingTask != null) {
            pendingTask.stop();
            pendingTask = null;
        }

        final Panel topPanel;

        if (restoredPanel != null) {
            restoredPanel.onHiding();
        }
        this.onShowing();


        // Only animated transitions disable input, by masking the top panel until completion.
        if (animation != null) {
            topPanel = getTopPanel();
            if (topPanel != null) {
                topPanel.setEnabled(false);
            }
        } else {
            topPanel = null;
        }


        Animation.AnimationListener listener = new Animation.AnimationListener() {


            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Below Jelly Bean, completion waits one extra RepeatTimer scheduling before the
                // usual scheduled step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    completeAnimation();
                } else {
                    pendingTask = RepeatTimer.scheduleOnce(new Runnable() {
                        @Override
                        public void run() {
                            completeAnimation();
                        }
                    });
                }

            }

            void completeAnimation() {
                // Completion is handed to RepeatTimer and held in pendingTask, so a later
                // transition can stop it.
                pendingTask = RepeatTimer.scheduleOnce(new Runnable() {
                    @Override
                    public void run() {
                        if (topPanel != null) {
                            topPanel.setEnabled(true);
                        }
                        if (restoredPanel != null) {
                            restoredPanel.onHidden();
                        }
                        onShown();
                        if (runnable != null) {
                            runnable.run();
                        }
                        // Clearing the handle stops later transitions from stopping a timer that
                        // has already fired.
                        pendingTask = null;
                    }
                });
            }

        };
        if (animation != null) {
            animation.setAnimationListener(listener);
        } else {
            listener.onAnimationEnd(null);
        }
    }

    /**
     * 隐藏这个页面，并显示 restoredPanel
     */
    void showWithAnimation(final Panel restoredPanel, Animation animation, final Runnable runnable) {
        if (pendingTask != null) {
            pendingTask.stop();
            pendingTask = null;
        }

        final Panel topPanel;

        onHiding();
        if (restoredPanel != null) {
            restoredPanel.onShowing();
        }
        if (animation != null) {
            topPanel = getTopPanel();
            if (topPanel != null) {
                topPanel.setEnabled(false);
            }
        } else {
            topPanel = null;
        }


        Animation.AnimationListener listener = new Animation.AnimationListener() {


            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    completeAnimation();
                } else {
                    pendingTask = RepeatTimer.scheduleOnce(new Runnable() {
                        @Override
                        public void run() {
                            completeAnimation();
                        }
                    });
                }

            }

            void completeAnimation() {
                onHidden();

                if (runnable != null) {
                    runnable.run();
                }
                // pendingTask is assigned only after runnable returns, so a runnable that destroys
                // this panel does not stop the restored panel's onShown.
                pendingTask = RepeatTimer.scheduleOnce(new Runnable() {
                    @Override
                    public void run() {
                        if (topPanel != null) {
                            topPanel.setEnabled(true);
                        }
                        if (restoredPanel != null) {
                            restoredPanel.onShown();
                        }
                        pendingTask = null;

                    }
                });
            }

        };
        if (animation != null) {
            animation.setAnimationListener(listener);
        } else {
            listener.onAnimationEnd(null);
        }
    }

    /**
     * The presented panel is last in the host's list, so the restored panel is the entry below it:
     * host subPanels [X, P] restores X, and [P] alone restores the root panel. Only SLIDE_UP
     * animates, sliding down by the panel's height; after the hide completes, the panel is
     * destroyed, removed from the host and cleared.
     */
    private void dismissPresentedPanel(boolean animated) {
        if (presentedPanel != null) {
            final Panel parent = getRoot();

            Animation animation = null;
            if (animated && presentedPanel.presentStyle == PresentStyle.SLIDE_UP) {
                animation = AnimationUtil.slideVertical(0, presentedPanel.rootView.getHeight());
            }
            Panel restored;
            if (getHost().subPanels.size() >= 2) {
                restored = getHost().subPanels.get(getHost().subPanels.size() - 2);
            } else {
                restored = parent;
            }

            presentedPanel.showWithAnimation(restored, animation, new Runnable() {
                @Override
                public void run() {

                    presentedPanel.destroy();
                    getHost().removeSubPanel(presentedPanel);
                    presentedPanel = null;

                }
            });
            // Started after showWithAnimation attached its listener, so the end callback is
            // received.
            if (animation != null) {
                presentedPanel.rootView.startAnimation(animation);
            }
        }
    }

    /**
     * Runs each waiting action whose state list contains the current state and removes it through
     * the iterator; actions with no match wait for a later transition.
     */
    private void runPendingActions() {
        Iterator it = waitingActions.iterator();
        while (it.hasNext()) {
            PendingAction pendingAction = (PendingAction) it.next();
            for (PanelState state : pendingAction.states) {
                if (this.state == state) {
                    pendingAction.action.run();
                    it.remove();
                    break;
                }
            }
        }
    }

    boolean isKeepOnHide() {
        return keepOnHide;
    }

    public void setDismissState(DismissState dismissState) {
        this.dismissState = dismissState;
    }


    /************************ 简化接口 ****************************/


    /**
     * 添加一个动画对象：页面隐藏时立即完成，页面销毁时取消
     */
    public void addViewHandler(ViewAnimator handler) {
        // Ignored once destroyed; while hiding or hidden the handler is finished at once and not
        // tracked.
        if (getState() != PanelState.DESTROY) {

            if (getState() == PanelState.HIDING || getState() == PanelState.HIDDEN) {
                handler.showImmediately();
            } else {
                viewHandlers.add(handler);
                handler.startAnimation();
            }
        }

    }

    /**
     * Does nothing without a store; the callback is remembered so destroy can unregister it.
     */
    public void addStoreCallback(String id, Callback callback) {
        if (store != null) {
            store.register(id, callback);
            storeCallbacks.add(callback);
        }
    }

    /**
     * Returns null when no store is set.
     */
    public Object getFromStore(String id, Object param) {
        return store != null ? store.invokeFirst(id, param) : null;
    }

    /**
     * Returns 0 when no store is set.
     */
    public int getIntFromStore(String id, Object param) {
        return store != null ? store.invokeSum(id, param) : 0;
    }

    public void sendEvent(String id, Object info) {
        if (bus != null) {
            bus.postWithData(id, info);
        }
    }

    /**
     * Registered with this panel as owner, so destroy's unregisterOwner drops it; does nothing
     * without a bus.
     */
    public void observe(String id, Observer observer) {
        if (bus != null) {
            bus.register(this, id, observer);
        }
    }

    public void logEvent(String id) {
        if (bus != null) {
            bus.post(id);
        }
    }


    /**
     * 撤销这个视图控制器
     * 所有的视图都会被回收
     */
    public void dismiss() {
        dismissPanel(false);
    }

    /**
     * 撤销这个 Panel：由 presenter 收回，或交给 parent 处理
     */
    public void dismissPanel(boolean animated) {
        if (dismissing || parent == null) {
            return;
        }
        dismissing = true;

        if (this.presenter != null) {
            presenter.dismissPresentedPanel(animated);
        } else if (parent != null) {
            if (parent instanceof PageStack && ((PageStack) this.parent).getRootPage() == this) {
                parent.dismissPanel(animated);
            } else {
                parent.onChildDismissed(this, animated);
            }
        } else {
            destroy();
        }

    }

    void onChildDismissed(Panel child, boolean animated) {
        removeSubPanel(child);
    }

    /**
     *
     * 在线程中 Post 消息
     *
     * @param runnable
     */
    public RepeatTimer post(Runnable runnable) {
        return postDelayed(runnable, 0);
    }

    /**
     * Post a task, delayed by %delay ms
     *
     * @param runnable task
     * @param delay    delay time
     */
    public RepeatTimer postDelayed(final Runnable runnable, int delay) {
        if (this.state == PanelState.DESTROY) {
            return null;
        }
        // lets the task remove its own timer from pendingTasks once it has run
        final RepeatTimer[] timerHolder = new RepeatTimer[1];
        final RepeatTimer timer = RepeatTimer.scheduleOnceAfter(new Runnable() {
            @Override
            public void run() {
                pendingTasks.remove(timerHolder[0]);
                runnable.run();
            }
        }, delay);
        timerHolder[0] = timer;
        pendingTasks.add(timer);
        return timer;
    }

    /**
     *
     *  以指定的样式弹出一个 Panel
     *
     */
    public void present(Panel panel, PresentStyle style) {
        presentInternal(panel, style, false);
    }

    /**
     * Only one presented panel at a time. The panel to restore is the host's topmost sub panel, or
     * the root panel if the host has none. The new panel is parented to the root panel with this
     * panel as presenter, added to the host, created, and brought in with dismissWithAnimation.
     */
    public void presentInternal(Panel panel, PresentStyle style, boolean gotoRoot) {
        if (presentedPanel != null) {
            Logger.error("Current presentPanel (" + presentedPanel.toString() + ") has not dismissed, can not present new Panel(" + panel.toString() + ".");
            return;
        }

        final Panel parent = getRoot();

        Animation animation = null;
        Panel restored;
        if (getHost().subPanels.isEmpty()) {
            restored = parent;
        } else {
            restored = getHost().subPanels.get(getHost().subPanels.size() - 1);
        }

        presentedPanel = panel;
        presentedPanel.presentStyle = style;
        presentedPanel.parent = parent;
        presentedPanel.presenter = this;

        getHost().addSubPanel(presentedPanel, gotoRoot);

        presentedPanel.onCreate();
        if (style == PresentStyle.ZOOM_OUT) {
            // ZOOM_OUT scales from 0 to full size about the view's centre over 400 ms.
            Animation scaleAnim = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setDuration(400);
            animation = scaleAnim;
        } else if (style == PresentStyle.SLIDE_UP) {
            // SLIDE_UP starts one presenter-height below its place: with a height of 1200 it moves
            // from y = 1200 to y = 0.
            animation = AnimationUtil.slideVertical(this.rootView.getHeight(), 0);
        }
        presentedPanel.dismissWithAnimation(restored, animation, null);
        if (animation != null) {
            presentedPanel.rootView.startAnimation(animation);
        }


    }


    public void presentNoAnim(Panel panel) {
        present(panel, PresentStyle.NONE);
    }

    public void presentOnTopNoAnim(Panel panel) {
        presentOnTop(panel, PresentStyle.NONE);
    }

    /**
     * Follows the chain of presented panels to the deepest one: if A presented B and B presented
     * C, the new panel is presented by C.
     */
    public void presentOnTop(Panel panel, PresentStyle style) {
        Panel local = this;

        while (local.presentedPanel != null) {
            local = local.presentedPanel;
        }

        local.present(panel, style);
    }

    /**
     * The flag changes at once, while the mask is added or removed on a posted task, so no mask
     * changes after destroy, when post returns null. Calls with an unchanged value do nothing, and
     * the null checks prevent a duplicate mask when tasks queue up.
     */
    public void setEnabled(final boolean flag) {
        if (this.enabled != flag) {
            this.enabled = flag;
            post(new Runnable() {
                @Override
                public void run() {
                    if (!flag) {
                        if (mask == null) {
                            mask = new FrameLayout(getContext());
                            mask.setClickable(true);
                            // Width and height of -1 are MATCH_PARENT, so the mask covers the
                            // whole root.
                            rootView.addView(mask, -1, -1);
                        }
                    } else {
                        if (mask != null) {
                            rootView.removeView(mask);
                            mask = null;
                        }

                    }

                }
            });

        }

    }


    public void setConsumesTouch(boolean consumesTouch) {
        this.consumesTouch = consumesTouch;
    }

    public void setKeepOnHide(boolean keepOnHide) {
        this.keepOnHide = keepOnHide;
    }


}
