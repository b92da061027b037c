package com.galmelin.instamessage.free.profile;

import static com.galmelin.instamessage.free.SignInHarness.*;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.eltevia.navigation.Panel;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.AppUserSeed;
import stubs.server.State;
import stubs.server.StubServer;

/** Steps of the profile, settings and photo viewer tests: sign-in to the main tabs, taps as a user makes them, waits. */
final class ProfileSupport {

    private ProfileSupport() {
    }

    /** Signs in; a first sign-up's create-profile page is closed with Done. */
    static MainTabsController signedIn(MainActivity activity, String user) throws Exception {
        if (!AccountManager.isLoggedIn()) { // an earlier test of the class may have left the app signed in
            signIn(activity, user);
        }
        waitFor(() -> AccountManager.isLoggedIn() && (shown(activity, R.id.profile_linearlayout) || shown(activity, R.id.rl_tab_explore)));
        if (!shown(activity, R.id.rl_tab_explore)) {
            tapIconBeside(activity, R.string.create_profile);
        }
        waitFor(() -> shown(activity, R.id.rl_tab_explore));
        closeAlerts(activity);
        return activity.getMainTabs();
    }

    /** The user has used the app before (no create-profile page); their app-server record, gender f. */
    static JSONObject returningUser(StubServer server, String name) throws Exception {
        return AppUserSeed.signedUp(server.state, server.state.igUserByName(name)).put("gender", "f");
    }

    /**
     * After a sign-in the user transfer alert and the daily check-in alert come up over the tabs
     * (overlays): the user lets each finish opening and closes it.
     */
    static void closeAlerts(MainActivity activity) throws Exception {
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            List<?> overlays = (List<?>) field(activity, "overlayPanels");
            if (!overlays.isEmpty()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                View root = ((Panel) overlays.get(overlays.size() - 1)).getRootView();
                View close = root.findViewById(R.id.iv_close) != null ? root.findViewById(R.id.iv_close) : root.findViewById(R.id.tv_dialog_done);
                tap(close);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        }
    }

    /** Taps the icon (back/done) at the left of the panel's header. */
    static void tapHeaderIcon(Panel panel) throws Exception {
        tap((View) field(panel.findHolder(), "iconView"));
    }

    /** Waits (20 s at most) while the clock runs on, so animations and delayed posts finish. */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Clicks the nearest view from v up that has a click listener (a panel's root often has it). */
    static void clickUp(View v) {
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        tap(v);
    }

    /** Clicks after half a second more of the clock (CommonUtils.isRapidCall drops clicks within 500 ms). */
    static void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        v.performClick();
    }

    /** The shown views under root with the id, in layout order. */
    static List<View> shownWithId(View root, int id, List<View> found) {
        if (root.getId() == id && root.isShown()) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                shownWithId(((ViewGroup) root).getChildAt(i), id, found);
            }
        }
        return found;
    }

    /** Opens another user's profile as the nearby grid does (explore tab, profile page pushed). */
    static void openProfile(MainTabsController tabs, State.IgUser user) {
        UserProfile profile = new UserProfile();
        profile.attributes.uid = user.id;
        profile.attributes.username = user.username;
        tabs.openNearbyChat(profile);
    }

    /** The first view under root showing the text. */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) root).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
