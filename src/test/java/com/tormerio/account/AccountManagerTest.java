/*
 * Runs the account client against a JDK HttpServer on a free local port, which serves the stub
 * account service behind a form-signature check and also the stub Instagram sign-in page. setUp
 * loads the config, points the account URL at that server, and resets the AccountManager singleton
 * and event listeners before getting a new instance. Each test signs in through the sign-in page,
 * then drives validate, update and logout calls, a push registration and a session start. It waits
 * on the main looper for the resulting events and checks them against the service's records and
 * the ordered list of operations received.
 */
package com.tormerio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tormerio.account.api.AccountEvent;
import com.tormerio.account.api.AccountEventListener;
import com.tormerio.account.api.AccountEventType;
import com.tormerio.account.api.SessionState;
import com.tormerio.account.api.SubAccountBase;
import com.tormerio.account.type.AccountProvider;
import com.tormerio.account.type.AccountType;
import com.tormerio.account.type.InstagramAccount;
import com.tormerio.event.Event;
import com.tormerio.event.EventManager;
import com.tormerio.event.EventType;
import com.tormerio.gcm.GCMBroadcastReceiver;
import com.tormerio.util.AppContext;
import com.tormerio.util.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.AccountService;
import stubs.server.InstagramService;
import stubs.server.State;

/**
 * The account client against the stub server's account service (stubs/server), mounted on 127.0.0.1
 * behind a check of the signed form (content, sig_kv, signature = HMAC-SHA256 of content under the
 * configured key); sign-in codes come from the stub Instagram sign-in page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountManagerTest {

    private HttpServer server;
    /**
     * Operation names in arrival order, recorded before the signature check, so unsigned calls
     * appear too; copy-on-write because server threads add while the test reads.
     */
    private final List<String> ops = new CopyOnWriteArrayList<String>();
    private final State state = new State();
    private final InstagramService instagram = new InstagramService(state);
    private final AccountService accounts = new AccountService(state, instagram);
    private String base;
    /**
     * Every event delivered to listener, in order; next(n) reads the n-th of them.
     */
    private final List<AccountEvent> events = new CopyOnWriteArrayList<AccountEvent>();
    private final AccountEventListener listener = events::add;
    private Context app;
    private AccountManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A plain android.app.Application is configured, so the shared context is set here by hand
        // before the config is loaded.
        AppContext.context = app;
        ConfigManager.getInstance().loadConfig(app, "config.ya");
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/account/", this::answer);
        server.createContext("/oauth/", instagram);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Points the client's account calls at this server; it must come after loadConfig.
        ConfigManager.getInstance().getMap("libAccount", "ServiceConfig").put("AccountUrl", base + "/account");
        state.addInstagramUser("ig_user", "secret", "IG User");
        // The singleton is cleared before getInstance, so the manager is built against this test's
        // config and server.
        newProcess();
        manager = AccountManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // Clears listeners so a finished test's handlers don't receive events of the next test.
        clearEventListeners();
    }

    /** A new process: no account manager yet, no event listeners. */
    private static void newProcess() throws Exception {
        Field instance = AccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        clearEventListeners();
    }

    private static void clearEventListeners() throws Exception {
        Field listeners = EventManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((Map) listeners.get(EventManager.getInstance())).clear();
    }

    private void answer(HttpExchange ex) throws IOException {
        // The path after /account/ names the operation; for example /account/signup gives signup.
        String op = ex.getRequestURI().getPath().substring("/account/".length());
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            // Each pair is URL-decoded; the split stops at the first =, so a value containing =
            // stays whole.
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String reply;
        try {
            String content = form.get("content");
            ops.add(op);
            // A missing or different sig_kv fails the check; a missing content makes hmac throw,
            // and the catch below replies {}.
            boolean signed = "1".equals(form.get("sig_kv")) && hmac(content).equals(form.get("signature"));
            // Signature failures still get HTTP 200, with the error carried in the JSON meta
            // block.
            reply = signed ? accounts.call(op, form).toString() : "{\"meta\":{\"code\":400,\"error_type\":\"SignatureError\"}}";
        } catch (Exception e) {
            reply = "{}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Signs in on the stub Instagram page as the app's web view would; the code it redirects with. */
    private String instagramCode(String password) throws Exception {
        ConfigManager config = ConfigManager.getInstance();
        String redirect = config.getString("InstagramSDK", "RedirectURI");
        HttpURLConnection page = (HttpURLConnection) new URL(base + "/oauth/authorize/").openConnection();
        // Redirects are not followed, so the Location header that carries the code can be read
        // directly.
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        page.getOutputStream().write(("client_id=" + config.getString("InstagramSDK", "ClientID") + "&redirect_uri="
                + URLEncoder.encode(redirect, StandardCharsets.UTF_8) + "&response_type=code&username=ig_user&password="
                + password).getBytes(StandardCharsets.UTF_8));
        String location = page.getHeaderField("Location");
        // A Location starting with the redirect URI carries the code; any other answer yields the
        // string refused, which the refused-sign-in test expects to fail with AuthFailedException.
        return location.startsWith(redirect) ? Uri.parse(location).getQueryParameter("code") : "refused";
    }

    /**
     * Lowercase hex of HMAC-SHA256 over the UTF-8 content, keyed with the config's HashKey; the
     * 32-byte digest gives 64 characters.
     */
    private static String hmac(String content) throws Exception {
        String key = (String) ConfigManager.getInstance().getMap("libModuleUtils", "Connection").get("HashKey");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Runs the main looper (where results are delivered) until n items arrived. */
    private static void await(List<?> list, int n) throws Exception {
        // Fails after 10 s; each round runs all due main-looper tasks, where results arrive, then
        // sleeps briefly so server threads can answer.
        long end = System.currentTimeMillis() + 10000;
        while (list.size() < n) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A last idle runs anything posted after the n-th item arrived.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * n counts from 1: next(3) waits for three events and returns the third one's type.
     */
    private AccountEventType next(int count) throws Exception {
        await(events, count);
        return events.get(count - 1).getType();
    }

    private void signIn(String password) throws Exception {
        InstagramAccount account = (InstagramAccount) AccountProvider.getInstance(app).getAccount(AccountType.INSTAGRAM);
        account.setCredentials("ig_user", ConfigManager.getInstance().getString("InstagramSDK", "ClientID"),
                instagramCode(password));
        // Counted before the request, so the wait is for exactly one new event, however many
        // earlier sign-ins in the same test produced.
        int count = events.size();
        manager.sendRequest(account, null, listener);
        next(count + 1);
    }

    /** The service's record of the main account this client is signed in to. */
    private State.MainAccount main() {
        return state.main(manager.getAccountInfo().getMid());
    }

    @Test
    public void signInValidateUpdateAndLogOut() throws Exception {
        signIn("secret");
        assertEquals(AccountEventType.SIGNIN_SUCCEEDED, events.get(0).getType());
        // The first sign-in of ig_user on this service counts as a first-time signup.
        assertEquals(true, events.get(0).getInfo().get("is_firsttime_signup"));
        assertEquals(SessionState.VALID, manager.getSessionState());
        State.MainAccount main = main();
        assertEquals(state.igUserByName("ig_user").id, ((SubAccountBase) manager.getAccountInfo().getSubAccounts().get(0)).getSid());
        assertEquals(main.sesnId, manager.getAccountInfo().getSessionId());
        assertEquals(manager.getDeviceUuid(), main.deviceInfo.getString("dvc_id"));

        manager.removeListener(null, listener); // validate
        assertEquals(AccountEventType.VALIDATE_SUCCEEDED, next(2));

        manager.sendRequestByName("0", null, listener); // push setting update
        assertEquals(AccountEventType.UPDATE_INFO_SUCCEEDED, next(3));
        // main was fetched before the update, so the test expects the service to change that same
        // record in place.
        assertEquals("0", main.pshNtfctnSet);

        manager.addListener(null, listener); // logout
        assertEquals(AccountEventType.LOGOUT_SUCCEEDED, next(4));
        assertTrue(main.loggedOut);
        assertEquals(SessionState.INVALID, manager.getSessionState());
        // Exactly four requests in this order; the sign-in page traffic went to /oauth/ and is not
        // recorded here.
        assertEquals(List.of("signup", "validate", "update", "logout"), ops);
    }

    @Test
    public void pushTokenAndSessionStartReachTheAccountService() throws Exception {
        signIn("secret");
        List<AccountEvent> global = new CopyOnWriteArrayList<AccountEvent>();
        manager.addGlobalListener(global::add);

        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "tok-9");
        // Delivers a push registration carrying token tok-9 straight to the receiver, which must
        // send it to the service as a device-info update.
        new GCMBroadcastReceiver().onReceive(app, registration);
        await(global, 1);
        assertEquals(AccountEventType.UPDATE_INFO_SUCCEEDED, global.get(0).getType());
        assertEquals("tok-9", main().deviceInfo.getString("dvc_tkn"));

        // A session-start event makes the manager validate the session, and the result reaches the
        // global listener as its second event.
        EventManager.getInstance().dispatch(new Event(EventType.SESSION_START));
        await(global, 2);
        assertEquals(AccountEventType.VALIDATE_SUCCEEDED, global.get(1).getType());
        // Only signup, the token update and the session-start validate reached the service, with
        // no other call in between.
        assertEquals(List.of("signup", "update", "validate"), ops);
    }

    @Test
    public void refusedSignInAndFrozenAccountEndInFailures() throws Exception {
        signIn("wrong"); // the sign-in page refused: no valid code
        // The failed sign-in is event 1, so after the second sign-in the validate result is event
        // 3.
        assertEquals(AccountEventType.SIGNIN_FAILED, events.get(0).getType());
        assertEquals("AuthFailedException", events.get(0).getException());
        assertEquals(SessionState.INVALID, manager.getSessionState());

        signIn("secret");
        List<AccountEvent> global = new CopyOnWriteArrayList<AccountEvent>();
        manager.addGlobalListener(global::add);
        // Freezing the account on the service makes the next validate fail.
        state.setAccountStatus(main().mid, "AccountFreeze");
        manager.removeListener(null, listener); // validate
        assertEquals(AccountEventType.VALIDATE_FAILED, next(3));
        assertEquals("SessionError", events.get(2).getException());
        await(global, 1);
        // Besides the listener's failure event, a global kicked-out event carries the freeze
        // status as session_info, and the session ends invalid.
        assertEquals(AccountEventType.MAIN_ACCOUNT_KICKED_OUT, global.get(0).getType());
        assertEquals("AccountFreeze", global.get(0).getInfo().get("session_info"));
        assertEquals(SessionState.INVALID, manager.getSessionState());
    }
}
