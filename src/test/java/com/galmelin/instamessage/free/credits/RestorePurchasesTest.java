package com.galmelin.instamessage.free.credits;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static com.galmelin.instamessage.free.credits.CreditsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galmelin.instamessage.free.SignedInScenario;
import com.galmelin.instamessage.free.account.AccountManager;
import com.eltevia.events.MainApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppData;
import stubs.server.State;

/**
 * K3: a paid credits purchase and a subscription whose verification never finished are uploaded again
 * each time the app comes to the foreground; the server refuses purchases without a confirmed payment,
 * so the credits purchase stays unconsumed and nothing is credited or made premium.
 */
@RunWith(RobolectricTestRunner.class)
public class RestorePurchasesTest extends ServerFirstTest {

    @After
    public void stop() throws Exception {
        PaidStore.uninstall();
        server.stop();
    }

    @Test
    public void pendingPurchaseIsUploadedOnEveryForeground() throws Exception {
        State.IgUser ann = server.state.igUserByName("ann");
        PaidStore store = PaidStore.install();
        SignedInScenario.signedIn("ann");
        String session = AccountManager.getSessionUid();
        store.own("GPA.1", "com.galmelin.instafriends.pid.tier1", session);
        store.subscribe("GPA.2", "com.galmelin.instafriends.pid.pa.month", session);

        // the app comes to the foreground: both purchases go to verification
        MainApplication.eventBus.post("HSIM_APP_ENTER_FOREGROUND");
        waitFor(() -> server.state.appData.purchaseChecks().size() == 2);
        // and again the next time
        MainApplication.eventBus.post("HSIM_APP_ENTER_FOREGROUND");
        waitFor(() -> server.state.appData.purchaseChecks().size() == 4);

        for (AppData.Record check : server.state.appData.purchaseChecks().subList(2, 4)) {
            JSONObject request = check.fields.getJSONObject("request");
            if (check.fields.getString("kind").equals("credits")) { // credits/common/buy
                assertEquals(session, request.getString("uid"));
                assertTrue(request.getString("receipt-data").contains("GPA.1"));
                assertEquals(600, check.fields.getJSONObject("answer").getJSONObject("result").getInt("statusCode"));
            } else { // iap/v1/buy
                assertEquals(session, request.getString("mid"));
                assertEquals("com.galmelin.instafriends.pid.pa.month", request.getJSONObject("receipt").getString("product_id"));
                assertEquals(600, check.fields.getJSONObject("answer").getJSONObject("meta").getInt("code"));
            }
        }
        assertEquals(1, store.owned.size());
        assertEquals(0, AccountManager.getCredits());
        assertEquals(0, server.state.mainOfInstagramUser(ann.id).credits);
        assertFalse(AccountManager.getProfile().isPremium());
    }
}
