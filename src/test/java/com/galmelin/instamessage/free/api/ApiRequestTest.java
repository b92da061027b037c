/*
 * Each test signs in through AppTestSupport and starts a fresh ApiServer that records every call
 * with its decoded JSON. The run helper attaches an Outcome listener to a request built by
 * ApiRequests, starts it and waits until a result arrives. The first test inspects the recorded
 * call's path and fields and the success reply. The second sets the server's status code to drive
 * the failure path and watches what the event bus receives.
 */
package com.galmelin.instamessage.free.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eltevia.events.MainApplication;
import com.eltevia.network.ErrorResponse;
import com.eltevia.network.ErrorType;
import com.eltevia.network.ResponseListener;
import com.galmelin.instamessage.free.AppTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app API envelope (GET url?data=URLEncode(Base64(AES(json))) with the base parameters of the
 * signed-in user) and ApiRequest's handling of the reply, against a local server standing in for
 * the debug API host.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    /**
     * Created before each test and stopped after it, so server.calls holds only the current test's
     * calls.
     */
    private AppTestSupport.ApiServer server;

    /**
     * Captures whichever callback fires; a failure joins code, recoverable flag and message with
     * slashes, for example "1001/true/status 1001", so one string comparison checks all three.
     */
    static class Outcome implements ResponseListener {
        Object data;
        String failure;

        @Override
        public void onSuccess(Object data) {
            this.data = data;
        }

        @Override
        public void onFail(int returnCode, boolean recoverable, String message) {
            failure = returnCode + "/" + recoverable + "/" + message;
        }

        /**
         * Polled by waitFor; a success that carried null data would never count as done.
         */
        boolean done() {
            return data != null || failure != null;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.signIn();
        server = new AppTestSupport.ApiServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Outcome run(ApiRequest request) throws Exception {
        final Outcome outcome = new Outcome();
        // The listener is set before start, so it is in place however soon the reply comes.
        request.setCallback(outcome);
        request.start();
        AppTestSupport.waitFor(outcome::done);
        return outcome;
    }

    @Test
    public void requestCarriesEncryptedBaseParamsAndStatus200IsDelivered() throws Exception {
        Outcome outcome = run(ApiRequests.setUserBlocked("4242", true, null));

        assertEquals(1, server.calls.size());
        AppTestSupport.Call call = server.calls.get(0);
        assertEquals("203.0.113.10", call.host);
        assertEquals("/app/v1/relation/block/update", call.path);
        JSONObject json = call.json;
        assertEquals("1", json.getString("social_type"));
        assertEquals("Android", json.getString("platform"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), json.getString("bundleId"));
        assertEquals(AppTestSupport.IG_ID, json.getString("uid"));
        assertEquals(AppTestSupport.MID, json.getString("mid"));
        assertEquals("session-1", json.getString("session_id"));
        assertEquals("4242", json.getString("blockedUserUid"));
        // The true passed to setUserBlocked goes out as the string "1".
        assertEquals("1", json.getString("block"));

        assertNull(outcome.failure);
        // getStatusCode reads the status from the raw reply object handed to onSuccess.
        assertEquals(200, ApiRequest.getStatusCode((JSONObject) outcome.data));
    }

    @Test
    public void sessionCodesFailTheRequestAndPostTheConnectionException() throws Exception {
        final List<Object> posted = new ArrayList<Object>();
        // Registered with this test as owner so the finally block can remove it by owner and it
        // stops collecting posts after this test.
        MainApplication.eventBus.register(this, "APP_CONNECTION_EXCEPTION", (observable, data) -> posted.add(data));
        try {
            // The arrays are parallel: 1001 must post USER_OFFLINE, 1002 KICKOFF and 1006
            // COMPLAIN, and each request fails as recoverable with the message "status <code>".
            int[] codes = {1001, 1002, 1006};
            ErrorType[] types = {ErrorType.USER_OFFLINE, ErrorType.KICKOFF, ErrorType.COMPLAIN};
            for (int i = 0; i < codes.length; i++) {
                server.statusCode = codes[i];
                Outcome outcome = run(ApiRequests.setActiveDays(3, null));
                assertEquals(codes[i] + "/true/status " + codes[i], outcome.failure);
                // A fresh final copy of i + 1 is needed because the lambda cannot capture the
                // changing loop variable; after the n-th code exactly n events must have been
                // posted.
                final int expected = i + 1;
                AppTestSupport.waitFor(() -> posted.size() == expected);
                assertEquals(types[i], ((ErrorResponse) posted.get(i)).error);
            }
            // A code outside the failure list is handed to the caller, which reads the status itself.
            server.statusCode = 1004;
            Outcome outcome = run(ApiRequests.setActiveDays(3, null));
            assertNull(outcome.failure);
            assertFalse(ApiRequest.isSuccessResponse((JSONObject) outcome.data));
            // The count staying at 3 shows that code 1004 posted no connection event.
            assertTrue(posted.size() == 3);
        } finally {
            MainApplication.eventBus.unregisterOwner(this);
        }
    }
}
