/*
 * Hosts a screen of panels in one activity and keeps the display state they share. onCreate builds
 * a root frame that later holds the main panel at the bottom, a layer for sub-panels above it and
 * a layer for overlay panels on top; panels join and leave through the package-level add and
 * remove methods. Back presses go to the top overlay, then the top sub-panel, then the main panel.
 * Changes in the root frame's size are read as soft keyboard height, and menu, activity-result and
 * stop events are forwarded to the application event bus. Dialogs are tracked in two lists so they
 * can be dismissed in groups.
 */
package com.eltevia.navigation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tormerio.util.Logger;
import com.tormerio.push2.BaseActivity;
import com.eltevia.bitmap.BitmapLoader;
import com.eltevia.events.MainApplication;
import com.eltevia.util.CommonUtils;
import com.eltevia.util.RepeatTimer;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class PanelActivity extends BaseActivity {
    /**
     * Decode settings shared by all instances and fixed in the static block at the end of the
     * class.
     */
    private static final BitmapFactory.Options decodeOptions;
    /**
     * Set by updateDisplayMetrics in onCreate and onRestart; the static helpers below throw a
     * NullPointerException if called before any instance has been created.
     */
    private static DisplayMetrics displayMetrics;
    private Panel mainPanel;
    ViewGroup rootLayout;
    private ViewGroup panelLayer;
    private ViewGroup subPanelLayer;
    /**
     * Dialogs closed together by dismissManagedDialogs, which onStop runs when the activity is
     * finishing.
     */
    ArrayList managedDialogs;
    /**
     * Dialogs closed by dismissPersistentDialogsAndOverlays; each button handler below removes its
     * dialog from both lists.
     */
    ArrayList persistentDialogs;
    /**
     * Stack of shown AnimatedPanels; the last entry is topmost and receives back presses.
     */
    final ArrayList overlayPanels;
    final ArrayList<Panel> subPanels;
    RepeatTimer keyboardTimer;
    /**
     * Current keyboard estimate in px, 0 when hidden. stableKeyboardHeight keeps the last value
     * that held for 600 ms, and maxLayoutHeight keeps the first height the root frame reported.
     */
    int keyboardHeight;
    int stableKeyboardHeight;
    int maxLayoutHeight;

    public PanelActivity() {
        this.managedDialogs = new ArrayList();
        this.persistentDialogs = new ArrayList();
        this.overlayPanels = new ArrayList();
        this.subPanels = new ArrayList();
        this.keyboardHeight = 0;
        this.stableKeyboardHeight = 0;
        this.maxLayoutHeight = 0;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return PanelActivity.displayMetrics;
    }

    public static BitmapFactory.Options getDecodeOptions() {
        return PanelActivity.decodeOptions;
    }

    public static int dpToPx(final float dp) {
        // Rounds to nearest by adding 0.5 before truncating: density 1.5 and dp 7 give 10.5 + 0.5
        // = 11 px.
        return (int) (PanelActivity.displayMetrics.density * dp + 0.5f);
    }

    public static int pxToDp(final float px) {
        // Same rounding in the other direction: 100 px at density 1.5 gives 66.7 + 0.5, truncated
        // to 67 dp.
        return (int) (px / PanelActivity.displayMetrics.density + 0.5f);
    }

    private void clearOverlays() {
        // Removes the overlay containers and forgets the panels without running their dismiss or
        // destroy steps.
        this.panelLayer.removeAllViews();
        this.overlayPanels.clear();
    }

    public AlertDialog showAlertDialog(final int titleId, final int messageId, final int positiveTextId, final int negativeTextId, final Runnable positiveAction, final Runnable negativeAction, final Runnable cancelAction) {
        return this.createAlertDialog(titleId, this.getString(messageId), positiveTextId, negativeTextId, positiveAction, negativeAction, cancelAction);
    }

    public AlertDialog showConfirmDialog(final int titleId, final int messageId, final int positiveTextId, final Runnable positiveAction) {
        // A titleId of 0 gives an untitled dialog.
        return this.createMessageDialog((titleId == 0) ? null : this.getString(titleId), this.getString(messageId), this.getString(positiveTextId), positiveAction);
    }

    public AlertDialog createAlertDialog(final int title, final String message, final int positiveButtonText, final int negativeButtonText, final Runnable positiveAction, final Runnable negativeAction, final Runnable cancelAction) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                // Tracking is dropped before dismissing, so neither group dismiss touches this
                // dialog again.
                PanelActivity.this.persistentDialogs.remove(dialogInterface);
                PanelActivity.this.managedDialogs.remove(dialogInterface);
                dialogInterface.dismiss();
                if (positiveAction != null) {
                    positiveAction.run();
                }
            }
        });
        builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                PanelActivity.this.persistentDialogs.remove(dialogInterface);
                PanelActivity.this.managedDialogs.remove(dialogInterface);
                dialogInterface.dismiss();
                if (negativeAction != null) {
                    negativeAction.run();
                }
            }
        });
        final AlertDialog create = builder.create();
        // Back cancels the dialog and runs cancelAction; a touch outside does not.
        create.setCanceledOnTouchOutside(false);
        create.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                PanelActivity.this.persistentDialogs.remove(dialogInterface);
                PanelActivity.this.managedDialogs.remove(dialogInterface);
                dialogInterface.dismiss();
                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        });
        this.managedDialogs.add(create);
        create.show();
        return create;
    }

    public AlertDialog createMessageDialog(final String title, final String message, final String positiveButtonText, final Runnable positiveAction) {
        final AlertDialog create = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                PanelActivity.this.persistentDialogs.remove(dialogInterface);
                PanelActivity.this.managedDialogs.remove(dialogInterface);
                dialogInterface.dismiss();
                if (positiveAction != null) {
                    positiveAction.run();
                }
            }
        }).create();
        if (title != null) {
            create.setTitle(title);
        }
        // Neither back nor an outside touch closes it, so the positive button is the only way out.
        create.setCancelable(false);
        create.setCanceledOnTouchOutside(false);
        this.managedDialogs.add(create);
        create.show();
        return create;
    }

    public void trackManagedDialog(final AlertDialog alertDialog) {
        if (alertDialog != null) {
            this.managedDialogs.add(alertDialog);
        }
    }

    void addOverlayPanel(final AnimatedPanel animatedPanel) {
        // The container must already exist, which AnimatedPanel.show ensures before calling this.
        this.panelLayer.addView(animatedPanel.container);
        this.overlayPanels.add(animatedPanel);
    }

    public void setMainPanel(final Panel mainPanel) {
        // Only one main panel per activity: a second call asserts and keeps the first.
        if (this.mainPanel != null) {
            CommonUtils.assertDebug("main panel has been set, can not set again.");
            return;
        }
        this.mainPanel = mainPanel;
        // Index 0 puts it beneath both panel layers. rootLayout exists only after onCreate, so
        // this must be called after it.
        this.rootLayout.addView(this.mainPanel.getRootView(), 0, new FrameLayout.LayoutParams(-1, -1));
    }

    void addSubPanel(final Panel panel, final boolean dimmed) {
        // Dimmed sub-panels get a wrapper frame with a fixed background colour; contentGroup is
        // the view that removeSubPanel later takes out of the layer.
        if (dimmed) {
            panel.contentGroup = new FrameLayout(this);
            panel.contentGroup.setBackgroundColor(-1291845632);
            panel.contentGroup.addView(panel.getRootView());
        } else {
            panel.contentGroup = panel.getRootView();
        }
        this.subPanelLayer.addView(panel.contentGroup);
        this.subPanels.add(panel);
    }

    public void launchActivity(final Class clazz) {
        this.startActivity(new Intent(this, clazz));
        // overridePendingTransition(0, 0) turns off the window animation for the launch; finish
        // does the same for the exit.
        this.clearLaunchTransition();
    }

    public void launchActivityWithExtras(final Class clazz, final Bundle extras) {
        final Intent intent = new Intent(this, clazz);
        intent.putExtras(extras);
        this.startActivity(intent);
        this.clearLaunchTransition();
    }

    public void trackPersistentDialog(final AlertDialog alertDialog) {
        if (alertDialog != null) {
            this.persistentDialogs.add(alertDialog);
        }
    }

    void removeOverlayPanel(final AnimatedPanel animatedPanel) {
        this.panelLayer.removeView(animatedPanel.container);
        this.overlayPanels.remove(animatedPanel);
    }

    void removeSubPanel(final Panel panel) {
        this.subPanelLayer.removeView(panel.contentGroup);
        this.subPanels.remove(panel);
    }

    boolean containsOverlayPanel(final AnimatedPanel animatedPanel) {
        return this.overlayPanels.contains(animatedPanel);
    }

    @Override
    public final void finish() {
        super.finish();
        this.clearFinishTransition();
    }

    public int getStableKeyboardHeight() {
        // Falls back to the value the keyboard timer saved, then to two fifths of the screen
        // height: 1920 px gives 1920 * 2 / 5 = 768.
        if (this.stableKeyboardHeight > 0) {
            return this.stableKeyboardHeight;
        }
        return this.getSharedPreferences("deviceconfig", 0).getInt("stableKeyboardHeight", PanelActivity.displayMetrics.heightPixels * 2 / 5);
    }

    public boolean isKeyboardShown() {
        return this.keyboardHeight > 0;
    }

    public Panel getMainPanel() {
        return this.mainPanel;
    }

    protected void clearLaunchTransition() {
        this.overridePendingTransition(0, 0);
    }

    protected void clearFinishTransition() {
        this.overridePendingTransition(0, 0);
    }

    public void dismissManagedDialogs() {
        final Iterator<AlertDialog> iterator = this.managedDialogs.iterator();
        while (iterator.hasNext()) {
            iterator.next().dismiss();
        }
        this.managedDialogs.clear();
    }

    public void dismissPersistentDialogsAndOverlays() {
        final Iterator<AlertDialog> iterator = this.persistentDialogs.iterator();
        while (iterator.hasNext()) {
            iterator.next().dismiss();
        }
        this.persistentDialogs.clear();
        this.clearOverlays();
    }

    public boolean hasSubPanels() {
        return !this.subPanels.isEmpty();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Results are posted as a list of request code, result code and intent; the superclass is
        // not called.
        final ArrayList list = new ArrayList();
        list.add(requestCode);
        list.add(resultCode);
        list.add(intent);
        MainApplication.eventBus.postWithData("HSIM_ACTIVITY_RESULT", list);
    }

    @Override
    public void onBackPressed() {
        if (this.mainPanel != null) {
            // A DISABLED dismiss state swallows every back press, even while overlays are open.
            if (this.mainPanel.dismissState == DismissState.DISABLED) {
                return;
            }
            // Overlays sit above sub-panels, so they get the press first. The panel's own handler
            // runs, and if it declines, the panel is dismissed.
            if (!this.overlayPanels.isEmpty()) {
                final AnimatedPanel animatedPanel = (AnimatedPanel) this.overlayPanels.get(this.overlayPanels.size() - 1);
                if (!animatedPanel.handleBackPress()) {
                    animatedPanel.dismiss();
                }
                return;
            }
            if (!this.subPanels.isEmpty()) {
                final Panel panel = this.subPanels.get(this.subPanels.size() - 1);
                if (!panel.handleBackPress()) {
                    panel.dismiss();
                }
                return;
            }
            // The default back behaviour runs only when the main panel declines, or when no main
            // panel is set.
            if (this.mainPanel.handleBackPress()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Always returns true after posting, so the superclass handling is not used.
        MainApplication.eventBus.postWithData("HSIM_ACTIVITY_CONTEXT_ITEM_SELECTED", menuItem);
        return true;
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.updateDisplayMetrics();
        // Infers the soft keyboard height from changes of the root layout height.
        this.rootLayout = new FrameLayout(this) {
            @Override
            protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
                super.onSizeChanged(width, height, oldWidth, oldHeight);
                // The first reported height is taken as the height with no keyboard.
                if (PanelActivity.this.maxLayoutHeight == 0) {
                    PanelActivity.this.maxLayoutHeight = height;
                }
                // Skips the first layout, where oldHeight is 0. Each later change recomputes the
                // estimate: a max of 1800 and a new height of 1100 give keyboardHeight 700, which
                // is posted at once.
                if (height != oldHeight && oldHeight != 0 && PanelActivity.this.maxLayoutHeight > 0) {
                    if (PanelActivity.this.keyboardTimer != null) {
                        PanelActivity.this.keyboardTimer.stop();
                    }
                    PanelActivity.this.keyboardHeight = PanelActivity.this.maxLayoutHeight - height;
                    MainApplication.eventBus.postWithData("HSIM_KEYBOARD_LAYOUT_CHANGED", PanelActivity.this.keyboardHeight);
                    // A positive height is saved as stable only after 600 ms without another size
                    // change, because each change stops the pending timer; a return to 0 is posted
                    // but never saved.
                    if (PanelActivity.this.keyboardHeight > 0) {
                        PanelActivity.this.keyboardTimer = RepeatTimer.scheduleOnceAfter(new Runnable() {
                            @Override
                            public void run() {
                                if (PanelActivity.this.stableKeyboardHeight != PanelActivity.this.keyboardHeight) {
                                    PanelActivity.this.stableKeyboardHeight = PanelActivity.this.keyboardHeight;
                                    // Saved in "deviceconfig", so getStableKeyboardHeight has a
                                    // value on a later launch before the keyboard has been seen.
                                    getContext().getSharedPreferences("deviceconfig", 0).edit().putInt("stableKeyboardHeight", PanelActivity.this.stableKeyboardHeight).commit();
                                    Logger.log("stableKeyboardHeight = " + PanelActivity.this.stableKeyboardHeight);
                                }
                            }
                        }, 600);
                    }
                }
            }
        };
        this.panelLayer = new FrameLayout(this);
        this.subPanelLayer = new FrameLayout(this);
        this.rootLayout.addView(this.subPanelLayer, -1, -1);
        // Added after subPanelLayer, so overlays draw above sub-panels.
        this.rootLayout.addView(this.panelLayer, -1, -1);
        this.setContentView(this.rootLayout);
    }

    @Override
    protected void onDestroy() {
        MainApplication.eventBus.unregisterOwner(this);
        if (this.keyboardTimer != null) {
            this.keyboardTimer.stop();
        }
        if (this.mainPanel != null) {
            this.mainPanel.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        MainApplication.eventBus.postWithData("HSIM_ACTIVITY_OPTIONS_ITEM_SELECTED", menuItem);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MainApplication.eventBus.postWithData("HSIM_ACTIVITY_PREPARE_OPTIONS_MENU", menu);
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        this.updateDisplayMetrics();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Managed dialogs are closed only when the activity is finishing, not on an ordinary stop.
        if (this.isFinishing()) {
            this.dismissManagedDialogs();
        }
        MainApplication.eventBus.post("HSIM_ACTIVITY_STOP");
    }

    private void updateDisplayMetrics() {
        PanelActivity.displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(PanelActivity.displayMetrics);
        Logger.log("displayMetrics: height=" + PanelActivity.displayMetrics.heightPixels + " width=" + PanelActivity.displayMetrics.widthPixels + " density:" + PanelActivity.displayMetrics.density);
        // BitmapLoader defaults are set once, and only on screens narrower than 480 px; wider
        // screens leave them unset.
        if (BitmapLoader.defaultOptions == null && PanelActivity.displayMetrics.widthPixels < 480) {
            BitmapLoader.defaultOptions = getDecodeOptions();
        }
    }

    static {
        (decodeOptions = new BitmapFactory.Options()).inDither = false;
        PanelActivity.decodeOptions.inPurgeable = true;
        PanelActivity.decodeOptions.inInputShareable = true;
        // A 16384-byte scratch buffer shared by every decode that uses these options.
        PanelActivity.decodeOptions.inTempStorage = new byte[16384];
        // A sample size of 2 halves width and height, so a 1000x800 image decodes to 500x400.
        PanelActivity.decodeOptions.inSampleSize = 2;
    }
}
