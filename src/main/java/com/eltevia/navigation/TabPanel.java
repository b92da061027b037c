/*
 * Shows one of several panels at a time, switched by radio buttons from an inflated tab-bar
 * layout. The given panels go into the sub panel list at construction; onCreate attaches their
 * views hidden, creates them, wires the radio buttons and checks the initial tab. Checking a
 * button calls switchTo, which runs the show transition without animation, swaps visibility and
 * notifies the listener. Lifecycle callbacks go only to the selected panel, not to every tab.
 */
package com.eltevia.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class TabPanel extends ContainerPanel {



    /**
     * First view of the inflated tab layout; buttons are read from it only if it is a RadioGroup.
     */
    final ViewGroup radioGroup;
    /**
     * The nth RadioButton maps to the nth sub panel.
     */
    final ArrayList<RadioButton> radioButtons = new ArrayList<>();
    private OnTabChangedListener listener;
    /**
     * Stays -1 until the first switch.
     */
    private int selectedIndex = -1;
    private final int initialIndex;

    /**
     * Inflating with a root attaches the layout and returns the root itself, so child 0 is the tab
     * bar, the root's only child so far. The panels get no parent or view here; onCreate does
     * that.
     */
    public TabPanel(Context context, int tabGroupLayout, ArrayList<Panel> panels, int initialIndex) {
        super(new RelativeLayout(context));
        this.initialIndex = initialIndex;
        getSubPanels().addAll(panels);
        RelativeLayout rootView = (RelativeLayout) getRootView();
        ViewGroup wrapper = (ViewGroup) LayoutInflater.from(context).inflate(tabGroupLayout, rootView);
        radioGroup = ((ViewGroup) wrapper.getChildAt(0));
    }

    /**
     * Only direct RadioButton children are counted, so other views in the group do not shift the
     * index mapping. The listener ignores unchecking events and calls switchTo with the checked
     * button's position.
     */
    protected void initRadios(int initialIndex) {
            if (radioGroup instanceof RadioGroup) {
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    final View view = radioGroup.getChildAt(i);
                    if (view instanceof RadioButton) {
                        radioButtons.add((RadioButton) view);
                        ((RadioButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    for (int i = radioButtons.size() - 1; i >= 0; i--) {
                                        if (radioButtons.get(i) == buttonView) {
                                            switchTo(i);
                                            return;
                                        }
                                    }
                                }
                            }
                        });
                    }

                }
                // Checking the initial tab fires the listener and switchTo first. Example: with
                // initialIndex 1, switchTo(1) sets selectedIndex to 1, and the selectTab(1) that
                // follows in onCreate returns false.
                setTabChecked(initialIndex, true);
            }

    }
    /**
     * Indices outside the button list are ignored.
     */
    protected void setTabChecked(int i, boolean value) {
        if (i >= 0 && i < radioButtons.size()) {
            radioButtons.get(i).setChecked(value);
        }
    }



    public void setListener(OnTabChangedListener listener) {
        this.listener = listener;
    }


    /**
     * Reads the declared layout height, which is a negative constant rather than pixels for
     * MATCH_PARENT or WRAP_CONTENT.
     */
    protected int getTabHeight() {
        return radioGroup.getLayoutParams().height;
    }

    /**
     * The new tab comes in over the old one without animation: the old tab gets onHiding now and
     * onHidden on the scheduled step, then becomes GONE while the new tab becomes visible. The tab
     * bar is hidden while the new tab is set to keep on hide.
     */
    protected void switchTo(int index) {
        int oldIndex = selectedIndex;
        Panel oldPanel = selectedIndex < 0 ? null : getSubPanels().get(selectedIndex);
        Panel newPanel = index < 0 ? null : getSubPanels().get(index);
        selectedIndex = index;

        newPanel.dismissWithAnimation(oldPanel, null, null);

        if (oldPanel != null) {
            oldPanel.setGone();
        }
        if (newPanel != null) {
            newPanel.setVisible();
        }

        if (newPanel.isKeepOnHide()) {
            radioGroup.setVisibility(View.GONE);
        } else {
            radioGroup.setVisibility(View.VISIBLE);
        }

        if (listener != null) {
            listener.onTabChanged(index, oldIndex);
        }
    }

    /**
     * Returns false when disabled or already selected. The switch happens through the radio
     * listener: with tab 0 selected, selectTab(2) unchecks 0 and checks 2, which calls
     * switchTo(2). An out-of-range index becomes -1, so with three tabs selectTab(5) only unchecks
     * the current button, leaves selectedIndex unchanged and returns true.
     */
    public boolean selectTab(int i) {
        if (!isEnabled()) {
            return false;
        }
        if (i < 0 || i >= getSubPanels().size()) {
            i = -1;
        }
        if (selectedIndex != i) {
            if (selectedIndex >= 0 && selectedIndex < getSubPanels().size()) {
                setTabChecked(selectedIndex, false);
            }
            if (i >= 0 && i < getSubPanels().size()) {
                setTabChecked(i, true);
            }
            return true;
        } else {
            return false;
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Views are inserted at indices 0 to n-1, pushing the tab bar to the end so it draws above the
     * tabs. The parent is set directly instead of through addSubPanelAt, so bus and store are not
     * passed on and no state replay happens.
     */
    @Override
    protected void onCreate() {
        int i = 0;
        for (Panel panel : this.getSubPanels()) {
            panel.setGone();
            this.getRootView().addView(panel.getRootView(), (i++));
            panel.parent = this;
            panel.onCreate();
        }
        this.initRadios(initialIndex);
        selectTab(initialIndex);
    }

    /**
     * Only the selected tab is notified, and unlike Panel no pending actions are run here.
     */
    @Override
    protected void onShowing() {
        state = PanelState.SHOWING;
        Panel selected = this.getSelectedPanel();
        if (selected != null) {
            selected.onShowing();
        }
    }

    @Override
    protected void onShown() {
        state = PanelState.SHOWN;
        Panel selected = this.getSelectedPanel();
        if (selected != null) {
            selected.onShown();
        }
    }

    @Override
    protected void onHiding() {
        state = PanelState.HIDING;
        Panel selected = this.getSelectedPanel();
        if (selected != null) {
            selected.onHiding();
        }
    }

    @Override
    protected void onHidden() {
        state = PanelState.HIDDEN;
        Panel selected = this.getSelectedPanel();
        if (selected != null) {
            selected.onHidden();
        }
    }

    public Panel getSelectedPanel() {
        return selectedIndex < 0 ? null : this.getSubPanels().get(selectedIndex);
    }

    /**
     * Only the selected tab is asked, and its own DISMISS state is not checked here; with no
     * selection, the press is consumed only when this panel is DISABLED.
     */
    @Override
    protected boolean handleBackPress() {
        Panel panel = getSelectedPanel();
        if (panel != null) {
            return panel.handleBackPress();
        } else {
            return dismissState == DismissState.DISABLED;
        }

    }

    /**
     * Runs the selected tab's onDestroy hook from within this panel's destroy, before the sub
     * panel loop in Panel.destroy destroys each tab.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Panel panel = getSelectedPanel();
        if (panel != null) {
            panel.onDestroy();
        }
    }

    /**
     * Climbing from a tab stops here, so an animated transition inside a tab masks the whole tab
     * panel, tab bar included.
     */
    @Override
    Panel getTopPanel() {
        return this;
    }


}
