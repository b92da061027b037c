package com.galmelin.instamessage.free;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.server.AppUserSeed;
import stubs.server.State;
import stubs.server.StubServer;

/**
 * For the explore, like, follow and friends tests: a server where the signing-in user and a few
 * others already use the app (so sign-in goes straight to the main tabs), a device whose location
 * providers are on or off, and the app signed in through SignInHarness.
 */
public final class SignedInScenario {

    private SignedInScenario() {
    }

    /** Another user of the app, at lat/lng (none when NaN) with the given gender (none when null). */
    public static State.IgUser appUser(StubServer server, String name, double lat, double lng, String gender) throws Exception {
        State.IgUser ig = server.state.igUserByName(name);
        if (ig == null) {
            ig = server.state.addInstagramUser(name, name + "-pass", name + " Example");
        }
        JSONObject record = AppUserSeed.signedUp(server.state, ig);
        if (!Double.isNaN(lat)) {
            record.put("lat", lat).put("lng", lng).put("time", System.currentTimeMillis() / 1000);
        }
        if (gender != null) {
            record.put("gender", gender);
        }
        record.put("lastActiveTime", String.valueOf(System.currentTimeMillis()));
        return ig;
    }

    /** Switches the device's network and GPS providers on or off (before the app starts). */
    public static void locationProviders(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** A fix the device reports, as its network provider. */
    public static void fix(double lat, double lng) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(20);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and signs `me` in from the start screen; returns once the main tabs are up. */
    public static MainActivity signedIn(String me) throws Exception {
        MainActivity activity = SignInHarness.startApp();
        SignInHarness.signIn(activity, me);
        SignInHarness.waitFor(() -> AccountManager.isLoggedIn() && tabs(activity) != null && tabs(activity).getExplorePage() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the first foreground brings the user-transfer alert over the tabs: the user closes it
        for (int i = 0; i < 100 && !SignInHarness.shown(activity, R.id.iv_close); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (SignInHarness.shown(activity, R.id.iv_close)) {
            click(activity.findViewById(R.id.iv_close));
        }
        return activity;
    }

    /**
     * Lets the app's java.util.Timer tasks (RepeatTimer: animations, delayed posts) that are due reach
     * the looper before the test ends, so none lands in the next test's looper.
     */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The shown, clickable ImageView of the activity that draws the drawable (a title-bar icon), or null. */
    public static android.view.View icon(MainActivity activity, int drawable) {
        return icon(activity.getWindow().getDecorView(), drawable);
    }

    private static android.view.View icon(android.view.View v, int drawable) {
        if (v instanceof android.widget.ImageView && v.hasOnClickListeners() && v.isShown()
                && ((android.widget.ImageView) v).getDrawable() != null
                && shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId() == drawable) {
            return v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.view.View f = icon(((android.view.ViewGroup) v).getChildAt(i), drawable);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The names a list shows, top to bottom. */
    public static java.util.List<String> names(MainActivity activity, int list, int nameId) {
        android.widget.ListView listView = (android.widget.ListView) activity.findViewById(list);
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; listView != null && listView.isShown() && i < listView.getChildCount(); i++) {
            android.widget.TextView name = (android.widget.TextView) listView.getChildAt(i).findViewById(nameId);
            if (name != null && name.isShown()) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    public static MainTabsController tabs(MainActivity activity) {
        return activity.getMainTabs();
    }

    /** Taps a view of the activity (a tab, a button) and lets the looper run. */
    public static void tap(MainActivity activity, int id) {
        click(activity.findViewById(id));
    }

    /**
     * Clicks a view as a user would (past CommonUtils.isRapidCall's 500 ms), then lets a second of
     * the clock pass so the view animations it starts (page pushes, like button) run to their end.
     */
    public static void click(android.view.View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
