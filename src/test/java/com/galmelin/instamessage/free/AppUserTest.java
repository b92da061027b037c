package com.galmelin.instamessage.free;

import static com.galmelin.instamessage.free.SignedInScenario.appUser;

import org.junit.After;
import org.junit.Before;

import stubs.server.State;
import stubs.server.StubServer;

/** The lifecycle of the tests run as "me": a fresh server per test, with "me" an app user there. */
public abstract class AppUserTest {
    protected StubServer server;
    protected State.IgUser me;

    @Before
    public void start() throws Exception {
        server = SignInHarness.startServer("me");
        me = appUser(server, "me", Double.NaN, 0, null);
    }

    @After
    public void stop() {
        server.stop();
    }
}
