/*
 * Serves a fixed plist from a local HTTP server at /config.conf, with 404 for every other path,
 * lets the RestrictionManager singleton fetch it and waits for its callback. It then reads values
 * by key path and runs the region check under two locales. Last, it expects a second instance that
 * fetches a 404 path to read the copy the first fetch stored.
 */
package com.tormerio.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.tormerio.util.AppContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The remote config: a plist fetched over HTTP, read by key path, kept for the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RestrictionManagerTest {

    /**
     * Most asserted paths lie inside the Data dict while RefreshUserCount sits beside it, so
     * getString is expected to resolve its keys under Data.
     */
    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
            + "<key>Data</key><dict>"
            + "<key>Application</key><dict><key>HateEmail</key><dict>"
            + "<key>EmailAddress</key><string>help@example.com</string></dict></dict>"
            + "<key>RestrictedRegions</key><array><string>US</string></array></dict>"
            + "<key>RefreshUserCount</key><dict><key>BuddyList</key><integer>30</integer></dict>"
            + "</dict></plist>";

    /**
     * Taken before the test changes the default locale, so tearDown can restore it for later tests
     * in the same JVM.
     */
    private final Locale locale = Locale.getDefault();
    private HttpServer server;

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        server.stop(0);
    }

    @Test
    public void fetchedConfigIsReadByPathAndStoredForTheNextStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppContext.context = app;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = PLIST.getBytes(StandardCharsets.UTF_8);
            int status = ex.getRequestURI().getPath().equals("/config.conf") ? 200 : 404;
            // A length of -1 means the response has no body, which is how the 404 is sent.
            ex.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        RestrictionManager remote = RestrictionManager.getInstance();
        CountDownLatch loaded = new CountDownLatch(1);
        // The callback counts the latch down; the await fails the test if it does not fire within
        // 10 seconds.
        remote.fetchConfig(base + "/config.conf", "HSRemoteConfig.conf", null, (o, arg) -> loaded.countDown());
        assertTrue(loaded.await(10, TimeUnit.SECONDS));

        assertEquals("help@example.com", remote.getString("Application", "HateEmail", "EmailAddress"));
        // EmailTitle is absent from the plist, so the given default is expected back.
        assertEquals("", remote.getStringWithDefault("", new String[]{"Application", "HateEmail", "EmailTitle"}));
        // the app casts these counts to int
        assertEquals(30, ((Map) remote.getConfigMap().get("RefreshUserCount")).get("BuddyList"));
        // US is the only restricted region listed, so the check is expected to follow the default
        // locale's country at call time.
        Locale.setDefault(Locale.US);
        assertTrue(remote.isRestrictedUser());
        Locale.setDefault(Locale.FRANCE);
        assertFalse(remote.isRestrictedUser());

        // next start, server unreachable: the stored copy is what is read
        RestrictionManager nextStart = new RestrictionManager();
        nextStart.fetchConfig(base + "/gone.conf", "HSRemoteConfig.conf", null, null);
        assertEquals("help@example.com", nextStart.getString("Application", "HateEmail", "EmailAddress"));
    }
}
