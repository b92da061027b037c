package com.galmelin.instamessage.free;

import android.app.Application;

import com.eltevia.TestSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tormerio.account.AccountInfo;
import com.tormerio.account.api.SessionState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test support for the app's own classes: a signed-in account (stored the way the account library
 * keeps it) and a local HTTP server that the debug API host (203.0.113.10) is routed to through the
 * JVM's http proxy setting.
 */
public final class AppTestSupport {

    public static final String IG_ID = "1001";
    public static final String MID = "m1001";
    public static final String USERNAME = "me_user";
    public static final String PICTURE = "http://images.ak.instagram.com/me.jpg";

    private AppTestSupport() {
    }

    /** Stores a valid session for IG_ID/MID and drops the app singletons that read the account. */
    public static void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject json = new JSONObject()
                .put("main_account", new JSONObject().put("mid", MID).put("sesn_id", "session-1"))
                .put("sub_accounts", new JSONArray().put(new JSONObject()
                        .put("sid", IG_ID).put("acnt_typ", "INSTAGRAM").put("usr_nm", USERNAME)));
        AccountInfo info = new AccountInfo(app, json);
        info.save();
        info.saveSessionState(SessionState.VALID);
        app.getSharedPreferences("config", 0).edit()
                .putString("loginUserName", USERNAME).putString("loginProfilePicture", PICTURE).commit();
        setStatic(com.tormerio.account.AccountManager.class, "instance", null);
        com.tormerio.account.AccountManager.getInstance(app);
        setStatic(com.galmelin.instamessage.free.account.AccountManager.class, "currentProfile", null);
        setStatic(com.galmelin.instamessage.free.data.cache.UserDatabase.class, "sInstance", null);
        setStatic(com.galmelin.instamessage.free.data.cache.PersonaDatabase.class, "instance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        TestSupport.waitFor(done);
    }

    /** The debug fallback key of ApiRequests.getFallbackKey, "YOUR_AES_KEY_16C" in its block order. */
    static final String DEBUG_KEY = "_AESYOUR_16C_KEY";

    /** The JSON inside a request's data parameter (URL-encoded Base64 of AES/ECB/PKCS5). */
    public static JSONObject decryptData(String rawQuery) throws Exception {
        String data = null;
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith("data=")) {
                data = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DEBUG_KEY.getBytes(StandardCharsets.US_ASCII), "AES"));
        byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(data));
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    /** A request the server received: host, path and the decrypted data JSON. */
    public static class Call {
        public final String host;
        public final String path;
        public final JSONObject json;

        Call(String host, String path, JSONObject json) {
            this.host = host;
            this.path = path;
            this.json = json;
        }
    }

    /**
     * Answers every API call with {"result":{"statusCode":statusCode,"desc":...}}; other requests
     * (remote config fetches made by the application) get 404.
     */
    public static class ApiServer {
        public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
        public volatile int statusCode = 200;
        private final HttpServer server;
        private final String savedProxyPort = System.getProperty("http.proxyPort");

        public ApiServer() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::answer);
            server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }

        private void answer(HttpExchange ex) throws java.io.IOException {
            byte[] out;
            int code = 200;
            try {
                String path = ex.getRequestURI().getPath();
                if (path.startsWith("/app/v1/") && ex.getRequestURI().getRawQuery() != null) {
                    calls.add(new Call(ex.getRequestURI().getHost(), path, decryptData(ex.getRequestURI().getRawQuery())));
                    out = new JSONObject().put("result", new JSONObject().put("statusCode", statusCode)
                            .put("desc", "status " + statusCode)).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    code = 404;
                    out = new byte[0];
                }
            } catch (Exception e) {
                code = 500;
                out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                ex.getResponseBody().write(out);
            }
            ex.close();
        }

        public void stop() {
            // Back to the JVM's own setting (this machine's stub server), never to the code's addresses.
            System.setProperty("http.proxyPort", savedProxyPort == null ? "80" : savedProxyPort);
            server.stop(0);
        }
    }
}
