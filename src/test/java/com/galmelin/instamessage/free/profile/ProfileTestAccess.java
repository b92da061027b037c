/*
 * Public wrappers that let the settings and photo-viewer test packages use the package-private
 * ProfileSupport steps; each passes its arguments straight through and returns the result
 * unchanged.
 */
package com.galmelin.instamessage.free.profile;

import android.view.View;
import android.widget.TextView;

import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.eltevia.navigation.Panel;

import java.util.concurrent.Callable;

/** ProfileSupport's steps for the tests of the settings and photo viewer packages. */
public final class ProfileTestAccess {

    /**
     * Holds only static methods, so no instance is ever made.
     */
    private ProfileTestAccess() {
    }

    public static MainTabsController signedIn(MainActivity activity, String user) throws Exception {
        return ProfileSupport.signedIn(activity, user);
    }

    public static void tap(View v) {
        ProfileSupport.tap(v);
    }

    public static void clickUp(View v) {
        ProfileSupport.clickUp(v);
    }

    public static void tapHeaderIcon(Panel panel) throws Exception {
        ProfileSupport.tapHeaderIcon(panel);
    }

    public static void await(Callable<Boolean> done) throws Exception {
        ProfileSupport.await(done);
    }

    /**
     * Supplies a fresh list on each call, so the result holds only the views found under this
     * root.
     */
    public static java.util.List<View> shownWithId(View root, int id) {
        return ProfileSupport.shownWithId(root, id, new java.util.ArrayList<View>());
    }

    public static void openProfile(MainTabsController tabs, stubs.server.State.IgUser user) {
        ProfileSupport.openProfile(tabs, user);
    }

    public static TextView findText(View root, String text) {
        return ProfileSupport.findText(root, text);
    }
}
