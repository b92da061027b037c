package com.galmelin.instamessage.free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.MainActivity;

import com.tormerio.util.ConfigManager;

import org.conscrypt.Conscrypt;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StubServer;

/**
 * The host's part for the sign-in jobs: starts the stub server on ports 80/443 (the surefire argLine
 * points the app's addresses there), starts the app from MainActivity, and plays the user in the
 * Instagram sign-in page the app's WebView would show (Robolectric's WebView loads nothing): it
 * fetches the page the app asked for, posts the form, and hands each address the browser goes to
 * to the app's own WebViewClient. A test class that extends it has the server running from before
 * the app's start (IMApplication fetches the remote config then), with one Instagram account
 * ann / ann-pass.
 */
public abstract class SignInHarness {

    protected static StubServer server;

    @BeforeClass
    public static void serve() throws Exception {
        // the app's HTTPS goes through Robolectric's Conscrypt provider, not installed yet at this
        // point; the server's TLS must come from the same one (a JDK TLS server stalls its handshake)
        Security.insertProviderAt(Conscrypt.newProvider(), 1);
        server = startServer("ann");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A server with one Instagram account, user / user-pass. */
    public static StubServer startServer(String user) throws Exception {
        StubServer server = new StubServer().start(80, 443);
        server.state.addInstagramUser(user, user + "-pass", user + " Example");
        return server;
    }

    /** The running app's activity controller (for intents and lifecycle). */
    public static ActivityController<MainActivity> app;

    public static MainActivity startApp() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        // CommonUtils.isRapidCall ignores clicks in the first 500 ms of the clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** Taps the start screen's button: the LoginScreen loads the sign-in page in its WebView. */
    public static WebView openLogin(Activity activity) throws Exception {
        activity.findViewById(R.id.tv_startbutton).performClick();
        waitFor(() -> webView(activity) != null && shadowOf(webView(activity)).getLastLoadedUrl() != null);
        load(webView(activity), shadowOf(webView(activity)).getLastLoadedUrl());
        return webView(activity);
    }

    public static WebView webView(Activity activity) {
        ViewGroup web = (ViewGroup) activity.findViewById(R.id.web_layout);
        return web != null && web.getChildCount() > 0 && web.getChildAt(0) instanceof WebView ? (WebView) web.getChildAt(0) : null;
    }

    /** Fills in the page the WebView was told to load and submits it with the given button. */
    public static void submit(WebView webView, String user, String password, String action) throws Exception {
        go(webView, post(shadowOf(webView).getLastLoadedUrl(), user, password, action));
    }

    /** Fetches the sign-in page, posts its form; the address the browser is sent to next. */
    public static String post(String pageUrl, String user, String password, String action) throws Exception {
        String page = new String(read(open(pageUrl)), StandardCharsets.UTF_8);
        StringBuilder form = new StringBuilder("username=" + enc(user) + "&password=" + enc(password) + "&action=" + action);
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=').append(enc(hidden.group(2).replace("&amp;", "&")));
        }
        HttpURLConnection post = open("https://api.instagram.com/oauth/authorize/");
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        post.getResponseCode();
        return post.getHeaderField("Location");
    }

    /** What the WebView does with an address it is sent to: asks the client, then loads the page. */
    public static void go(WebView webView, String url) {
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
            load(webView, url);
        }
    }

    /** The page at url loads in the WebView: its client hears the start and the end. */
    static void load(WebView webView, String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    /** Signs in from the start screen: start button, sign-in page, user / user-pass. */
    public static void signIn(Activity activity, String user) throws Exception {
        submit(openLogin(activity), user, user + "-pass", "login");
    }

    /** Signs out from the Settings tab (Sign out, confirmed) and waits for the start screen. */
    public static void signOut(Activity activity) throws Exception {
        assertTrue(shown(activity, R.id.rl_tab_settings));
        activity.findViewById(R.id.rl_tab_settings).performClick();
        waitFor(() -> shown(activity, R.id.lv_settings_list));
        tapText(activity, R.string.Sign_out);
        tapDialog(activity, R.string.confirm_logout_text, DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> shown(activity, R.id.tv_startbutton));
    }

    /** Another device signs in as user (a new session on the account service). */
    public static void signUpElsewhere(StubServer server, String user) throws Exception {
        ConfigManager config = ConfigManager.getInstance();
        String page = "https://api.instagram.com/oauth/authorize/?client_id=" + enc(config.getString("InstagramSDK", "ClientID"))
                + "&redirect_uri=" + enc(config.getString("InstagramSDK", "RedirectURI")) + "&response_type=code";
        String code = Uri.parse(post(page, user, user + "-pass", "login")).getQueryParameter("code");
        Map<String, String> form = new HashMap<String, String>();
        form.put("content", "{\"tp_info\":{\"acnt_typ\":\"instagram\",\"auth_code\":\"" + code + "\"}}");
        form.put("signature", "elsewhere");
        server.accountService.call("signup", form);
    }

    /** Taps the view that shows the text: its nearest clickable parent, or its row in a list. */
    public static void tapText(Activity activity, int text) {
        // a frame passes first, so lists have laid out their rows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            // scrolled down, as the user would, to bring a row into view
            scrollToEnd(activity.getWindow().getDecorView());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        }
        View view = found.get(found.size() - 1);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    private static void scrollToEnd(View view) {
        if (view instanceof AdapterView && view.isShown()) {
            ((AdapterView<?>) view).setSelection(((AdapterView<?>) view).getCount() - 1);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrollToEnd(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Taps the header icon nearest to the title text (a panel header's left button). */
    public static void tapIconBeside(Activity activity, int title) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(title), View.FIND_VIEWS_WITH_TEXT);
        for (View view = found.get(0); view.getParent() instanceof ViewGroup; view = (View) view.getParent()) {
            View icon = clickableImage((ViewGroup) view.getParent());
            if (icon != null) {
                icon.performClick();
                return;
            }
        }
    }

    private static View clickableImage(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View hit = child instanceof ImageView && child.hasOnClickListeners() ? child
                    : child instanceof ViewGroup ? clickableImage((ViewGroup) child) : null;
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** The showing dialog with this message, or null. */
    public static AlertDialog dialog(Activity activity, int message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog
                    && activity.getString(message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Waits for the dialog with this message and taps one of its buttons (DialogInterface.BUTTON_POSITIVE...). */
    public static void tapDialog(Activity activity, int message, int which) throws Exception {
        waitFor(() -> dialog(activity, message) != null);
        dialog(activity, message).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        return c;
    }

    private static byte[] read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
