package com.galmelin.instamessage.free.credits;

import static com.galmelin.instamessage.free.SignInHarness.*;

import android.view.View;
import android.view.ViewGroup;

import com.galmelin.instamessage.free.SignedInScenario;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.invite.InvitationTimer;

import java.lang.reflect.Field;
import java.util.Map;

import stubs.server.StubServer;

/** For the invite, promote and credits tests: a server up before the app starts, and a user's tap. */
public final class CreditsSupport {

    private CreditsSupport() {
    }

    /**
     * The server the app finds while it starts (Robolectric creates the application before @Before):
     * start it in @BeforeClass, then call {@link #serverForTest} in @Before.
     */
    public static StubServer serverBeforeApp() throws Exception {
        return new StubServer().start(80, 443);
    }

    /**
     * Once the app has fetched its remote config from the early server, serves the same State from a
     * server started inside the test environment (a TLS context made before it does not complete
     * handshakes with the app's TLS provider), where user already uses the app (sign-in goes straight
     * to the main tabs).
     */
    public static StubServer serverForTest(StubServer early, String user) throws Exception {
        try {
            waitFor(() -> !RemoteConfigReader.getDataMap().isEmpty());
        } finally {
            early.stop();
        }
        // the invite times the app keeps in memory belong to an earlier test's run of the app
        ((Map<?, ?>) field(InvitationTimer.class, "sentTimes")).clear();
        StubServer server = new StubServer(early.state).start(80, 443);
        SignedInScenario.appUser(server, user, Double.NaN, Double.NaN, null);
        return server;
    }

    /** Taps the view as a user would: the nearest view (it or an ancestor) that handles clicks. */
    public static void tap(View view) {
        View v = view;
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        SignedInScenario.click(v);
    }

    /** The first shown view under root with this id. */
    public static View find(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), id);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** A field of o (a static one when o is a Class). */
    public static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
