/*
 * Starts a purchase through the helper for the Google store type, with both server URLs pointing
 * at a local HTTP server that only records request paths. After the looper lets billing connect,
 * checkPurchase starts PurchaseActivity, which is expected to finish during setup. The listener
 * must then get one failed result bearing the returned request code, and the server must have seen
 * no request.
 */
package com.tormerio.iap.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tormerio.iap.service.BillingResult;
import com.tormerio.iap.service.BillingService;
import com.tormerio.iap.service.PurchaseServiceFactory;
import com.tormerio.iap.service.StoreType;
import com.tormerio.util.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Buying credits through the Play billing stand-in (it answers unpaid): a failure, nothing verified or credited. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GooglePlayBillingTest {

    @Test
    public void buyingCreditsEndsUnpaidAndCreditsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.context = app;
        // Copy-on-write because the server handler adds entries from its own thread while the test
        // thread reads the list.
        List<String> verifyRequests = new CopyOnWriteArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            verifyRequests.add(ex.getRequestURI().toString());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            BillingService billing = PurchaseServiceFactory.getHelper(app, StoreType.GOOGLE);
            // The product bought below, pid.tier1, is passed in this consumables list.
            ArrayList<String> consumables = new ArrayList<String>(List.of("pid.tier1"));
            billing.requestPurchase("102", consumables, base + "/credits/common/buy", base + "/iap/v1/buy", null);
            shadowOf(Looper.getMainLooper()).idle(); // the billing service connects
            List<BillingResult> results = new ArrayList<BillingResult>();
            // Added after the connection step and before checkPurchase, so it is expected to see
            // only this purchase's result.
            billing.addListener((result, info) -> results.add(result));

            int requestCode = billing.checkPurchase("pid.tier1", "uid-1");
            assertTrue(requestCode > 0);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());
            ActivityController<PurchaseActivity> screen = Robolectric.buildActivity(PurchaseActivity.class, started).setup();
            assertTrue(screen.get().isFinishing()); // the store gave no buy screen
            screen.pause().stop().destroy();

            assertEquals(1, results.size());
            assertFalse(results.get(0).isSuccess2());
            // The request code links the result to the checkPurchase call that caused it.
            assertEquals(requestCode, results.get(0).getIdentifier());
            assertTrue(verifyRequests.isEmpty()); // no receipt went to verification: nothing credited
        } finally {
            // In finally so a failed assertion does not leave the server running and its port
            // bound.
            server.stop(0);
        }
    }
}
