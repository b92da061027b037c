package com.tormerio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tormerio.account.api.AccountEvent;
import com.tormerio.account.api.AccountEventListener;
import com.tormerio.account.api.AccountEventType;
import com.tormerio.account.api.SessionState;
import com.tormerio.account.type.AccountProvider;
import com.tormerio.account.type.AccountType;
import com.tormerio.account.type.InstagramAccount;
import com.tormerio.event.Event;
import com.tormerio.event.EventManager;
import com.tormerio.event.EventType;
import com.tormerio.gcm.GCMBroadcastReceiver;
import com.tormerio.util.AppContext;
import com.tormerio.util.ConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The account client against a local account service that checks the signed form
 * (content, sig_kv, signature = HMAC-SHA256 of content) and answers {meta{code, error_type}, data{...}}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountManagerTest {

    private HttpServer server;
    private final List<String> ops = new CopyOnWriteArrayList<String>();
    private final List<JSONObject> contents = new CopyOnWriteArrayList<JSONObject>();
    private final Map<String, String> errors = new ConcurrentHashMap<String, String>();
    private final List<AccountEvent> events = new CopyOnWriteArrayList<AccountEvent>();
    private final AccountEventListener listener = events::add;
    private Context app;
    private AccountManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.context = app;
        ConfigManager.getInstance().loadConfig(app, "config.ya");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/account/", this::answer);
        server.start();
        ConfigManager.getInstance().getMap("libAccount", "ServiceConfig")
                .put("AccountUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/account");
        newProcess();
        manager = AccountManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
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

    private void answer(HttpExchange ex) throws java.io.IOException {
        String op = ex.getRequestURI().getPath().substring("/account/".length());
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String reply;
        try {
            String content = form.get("content");
            boolean signed = "1".equals(form.get("sig_kv")) && hmac(content).equals(form.get("signature"));
            ops.add(op);
            contents.add(new JSONObject(content));
            String error = signed ? errors.get(op) : "SignatureError";
            JSONObject meta = new JSONObject().put("code", error == null ? 200 : 400).put("error_type", error);
            JSONObject data = new JSONObject().put("server_time", 1700000000000L);
            if (error == null && (op.equals("signup") || op.equals("validate"))) {
                data.put("main_account", new JSONObject().put("mid", "m1").put("sesn_id", "s1")
                        .put("updt_tm", 5).put("psh_ntfctn_set", "1"));
                data.put("sub_accounts", new JSONArray().put(new JSONObject().put("sid", "ig-1")
                        .put("acnt_typ", "instagram").put("usr_nm", "ig_user").put("fl_nm", "IG User")));
            }
            reply = new JSONObject().put("meta", meta).put("data", data).toString();
        } catch (Exception e) {
            reply = "{}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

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
        long end = System.currentTimeMillis() + 10000;
        while (list.size() < n) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AccountEventType next(int count) throws Exception {
        await(events, count);
        return events.get(count - 1).getType();
    }

    /** The content of the last request sent to the given operation. */
    private JSONObject last(String op) {
        return contents.get(ops.lastIndexOf(op));
    }

    private void signIn() throws Exception {
        InstagramAccount account = (InstagramAccount) AccountProvider.getInstance(app).getAccount(AccountType.INSTAGRAM);
        account.setCredentials("ig-1", "client-1", "code-1");
        int count = events.size();
        manager.sendRequest(account, null, listener);
        next(count + 1);
    }

    @Test
    public void signInValidateUpdateAndLogOut() throws Exception {
        signIn();
        assertEquals(AccountEventType.SIGNIN_SUCCEEDED, events.get(0).getType());
        assertEquals(SessionState.VALID, manager.getSessionState());
        assertEquals("m1", manager.getAccountInfo().getMid());
        JSONObject signin = last("signup");
        assertEquals(102, signin.getInt("app_id"));
        assertEquals("instagram", signin.getJSONObject("tp_info").getString("acnt_typ"));
        assertEquals("code-1", signin.getJSONObject("tp_info").getString("auth_code"));
        assertEquals(manager.getDeviceUuid(), signin.getJSONObject("device_info").getString("dvc_id"));

        manager.removeListener(null, listener); // validate
        assertEquals(AccountEventType.VALIDATE_SUCCEEDED, next(2));
        assertEquals("s1", last("validate").getString("sesn_id"));
        assertEquals("m1", last("validate").getString("mid"));

        manager.sendRequestByName("0", null, listener); // push setting update
        assertEquals(AccountEventType.UPDATE_INFO_SUCCEEDED, next(3));
        assertEquals("0", last("update").getJSONObject("account_info").getString("psh_ntfctn_set"));

        manager.addListener(null, listener); // logout
        assertEquals(AccountEventType.LOGOUT_SUCCEEDED, next(4));
        assertEquals("s1", last("logout").getString("sesn_id"));
        assertEquals(SessionState.INVALID, manager.getSessionState());
    }

    @Test
    public void pushTokenAndSessionStartReachTheAccountService() throws Exception {
        signIn();
        List<AccountEvent> global = new CopyOnWriteArrayList<AccountEvent>();
        manager.addGlobalListener(global::add);

        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "tok-9");
        new GCMBroadcastReceiver().onReceive(app, registration);
        await(global, 1);
        assertEquals(AccountEventType.UPDATE_INFO_SUCCEEDED, global.get(0).getType());
        assertEquals("tok-9", last("update").getJSONObject("device_info").getString("dvc_tkn"));

        EventManager.getInstance().dispatch(new Event(EventType.SESSION_START));
        await(global, 2);
        assertEquals(AccountEventType.VALIDATE_SUCCEEDED, global.get(1).getType());
        assertEquals(List.of("signup", "update", "validate"), ops);
    }

    @Test
    public void errorRepliesEndInFailuresAndAKickOut() throws Exception {
        errors.put("signup", "InvalidAuthCodeException");
        signIn();
        assertEquals(AccountEventType.SIGNIN_FAILED, events.get(0).getType());
        assertEquals("InvalidAuthCodeException", events.get(0).getException());
        assertEquals(SessionState.INVALID, manager.getSessionState());

        errors.clear();
        signIn();
        List<AccountEvent> global = new CopyOnWriteArrayList<AccountEvent>();
        manager.addGlobalListener(global::add);
        errors.put("validate", "SessionError");
        manager.removeListener(null, listener);
        assertEquals(AccountEventType.VALIDATE_FAILED, next(3));
        await(global, 1);
        assertEquals(AccountEventType.MAIN_ACCOUNT_KICKED_OUT, global.get(0).getType());
        assertEquals(SessionState.INVALID, manager.getSessionState());
    }
}
