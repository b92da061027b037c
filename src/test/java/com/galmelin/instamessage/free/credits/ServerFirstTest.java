package com.galmelin.instamessage.free.credits;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import stubs.server.StubServer;

/**
 * The lifecycle of the tests that need the server up before the app starts (see CreditsSupport): the
 * server comes up before Robolectric creates the application, and each test gets it signed in as "ann".
 */
public abstract class ServerFirstTest {
    protected static StubServer early;
    protected StubServer server;

    @BeforeClass
    public static void up() throws Exception {
        early = CreditsSupport.serverBeforeApp();
    }

    @Before
    public void start() throws Exception {
        server = CreditsSupport.serverForTest(early, "ann");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }
}
