package com.tormerio.instagram.auth;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tormerio.instagram.api.AuthEvent;
import com.tormerio.instagram.api.AuthEventType;
import com.tormerio.instagram.api.AuthRole;
import com.tormerio.util.ConfigManager;
import com.tormerio.util.Logger;

/**
 * Sign-in through Instagram's public OAuth page, shown in a web view inside the given container.
 * The page ends by sending the browser to the redirect URI: with the access token in the fragment
 * for a CLIENT, or with an authorization code in the query for a SERVER, which hands the code to
 * its own back end. That value travels as the success event's extra info.
 */
public class InstagramPublicAuth extends AuthBase {

    private static final String AUTHORIZE_URL = "https://api.instagram.com/oauth/authorize/?client_id=%s&redirect_uri=%s&response_type=%s";

    private AuthRole role;
    private ViewGroup container;
    private WebView webView;
    private String redirectUri;
    private boolean finished = false;

    public void auth(AuthRole role, ViewGroup container) {
        this.role = role;
        this.container = container;
        String clientId = ConfigManager.getInstance().getString("InstagramSDK", "ClientID");
        redirectUri = ConfigManager.getInstance().getString("InstagramSDK", "RedirectURI");
        String url = String.format(AUTHORIZE_URL, Uri.encode(clientId), Uri.encode(redirectUri),
                role == AuthRole.CLIENT ? "token" : "code");

        webView = new WebView(container.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AuthWebViewClient());
        container.removeAllViews();
        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(url);
    }

    public AuthRole authType() {
        return role;
    }

    @Override
    public void cancelAuth() {
        super.cancelAuth();
        if (webView != null) {
            webView.stopLoading();
            if (container != null) {
                container.removeView(webView);
            }
            webView = null;
        }
    }

    /**
     * Handles a URL the page goes to. Returns true when it is the redirect URI, which ends the
     * attempt and is not loaded.
     */
    private boolean handleRedirect(String url) {
        if (finished || redirectUri == null || url == null || !url.startsWith(redirectUri)) {
            return false;
        }
        finished = true;
        Uri uri = Uri.parse(url);
        String value;
        if (role == AuthRole.CLIENT) {
            // the token comes in the fragment: #access_token=...
            value = Uri.parse("http://x/?" + (uri.getFragment() == null ? "" : uri.getFragment())).getQueryParameter("access_token");
        } else {
            value = uri.getQueryParameter("code");
        }
        if (value != null && value.length() > 0) {
            notifyResult(new AuthEvent(AuthEventType.AUTH_SUCCEEDED, null, null, value));
        } else {
            String reason = uri.getQueryParameter("error_reason");
            if (reason == null) {
                reason = uri.getQueryParameter("error");
            }
            notifyResult(new AuthEvent(AuthEventType.AUTH_FAILED, reason == null ? "UnknownException" : reason, null));
        }
        return true;
    }

    private class AuthWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleRedirect(url) || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (handleRedirect(url)) {
                view.stopLoading();
                return;
            }
            Logger.debug("public auth loading " + url);
            notifyResult(new AuthEvent(AuthEventType.WEBVIEW_START_LOAD, null, null));
            // a refused log-in brings the page back with login_error=wrong_password in its address
            if ("wrong_password".equals(Uri.parse(url).getQueryParameter("login_error"))) {
                notifyResult(new AuthEvent(AuthEventType.ENTER_WRONG_PASSWORD, null, null));
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!finished) {
                notifyResult(new AuthEvent(AuthEventType.WEBVIEW_FINISH_LOAD, null, null));
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (!finished) {
                notifyResult(new AuthEvent(AuthEventType.WEBVIEW_FAIL_LOAD, description, null));
            }
        }
    }
}
