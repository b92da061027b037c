/*
 * Keeps the single process-wide session: user id, client id, user name, password, access token and
 * cookie. It chooses between public OAuth and private credential login, and passes authentication
 * results on. On construction it loads the AccountStore and restores the credentials of the last
 * logged-in user. Login flows (InstagramPublicAuth or LoginTask) report back through onAuthResult,
 * which updates the fields, persists them, and forwards events on the main thread. Events go
 * either to public AuthEventListeners through reportAuthResult, or to AuthCallbacks waiting for a
 * new session through dispatchPrivateAuthResult. fromBackground marks a resumeAuth re-login and
 * changes who receives the results and how analytics tag them.
 */
package com.tormerio.instagram.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.ConfigManager;
import com.tormerio.util.Logger;
import com.tormerio.util.NetworkUtils;
import com.tormerio.instagram.api.AuthEvent;
import com.tormerio.instagram.api.AuthEventListener;
import com.tormerio.instagram.api.AuthEventType;
import com.tormerio.instagram.api.AuthManager;
import com.tormerio.instagram.api.AuthRequest;
import com.tormerio.instagram.api.AuthRequestCallback;
import com.tormerio.instagram.api.AuthRequestFactory;
import com.tormerio.instagram.api.AuthResponse;
import com.tormerio.instagram.api.AuthRole;
import com.tormerio.instagram.api.AuthToken;
import com.tormerio.instagram.api.DataParser;
import com.tormerio.instagram.api.DataType;
import com.tormerio.instagram.api.Visibility;
import com.tormerio.instagram.auth.AuthBase;
import com.tormerio.instagram.auth.AuthListener;
import com.tormerio.instagram.auth.InstagramPublicAuth;
import com.tormerio.instagram.auth.LoginActivity;
import com.tormerio.instagram.auth.LoginTask;
import com.tormerio.instagram.core.SdkInitializer;
import com.tormerio.instagram.data.AccountCredentials;
import com.tormerio.instagram.data.AccountStore;
import com.tormerio.instagram.data.UserInfo;
import com.tormerio.instagram.request.BaseInstagramRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager extends AuthManager implements AuthListener {
    /**
     * Created lazily by getInstance. getExistingInstance reads it without taking the class lock.
     */
    private static SessionManager instance;

    private String clientId;
    String cookie;
    /**
     * This user id keys the AccountStore record, and getCurrentUsername returns it.
     */
    String userId;
    private String userName;
    private String password;
    private String accessToken;

    /**
     * Holds the running login flow, or null. While it is non-null, resumeAuth does nothing.
     */
    AuthBase currentAuth;
    private boolean loginPending = false;
    /**
     * Stops LoginActivity from being launched twice. Only a successful credential login or
     * cancelLogin resets it.
     */
    private boolean loginActivityShown;
    /**
     * Set by resumeAuth. While it is true, credential-login results skip the public listeners, and
     * analytics tag results as Background.
     */
    private boolean fromBackground;

    /**
     * add and remove on publicListeners lock the list itself, while authCallbacks are guarded by
     * this object's monitor.
     */
    List publicListeners;
    List authCallbacks;
    private Context context;

    private SessionManager(Context context) {
        // create the account store before it is used.
        AccountStore.getInstance(context);

        this.context = context;
        AccountStore.peekInstance().reloadAccounts();

        // When no id was ever saved, every credential field stays null.
        if (loadLastUserId() != null) {
            userId = loadLastUserId(); // restore user id.
            restoreCredentials(); // restore credentials.
        }
        publicListeners = new ArrayList();
        authCallbacks = new ArrayList<>();

        SdkInitializer.initialize(context);
    }

    /**
     * Get the session manager, creating it on first use.
     *
     * @param context Application Context.
     * @return session manager instance.
     */
    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton holds no Activity.
            instance = new SessionManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Get existing session manager instance.
     *
     * @return session manager instance, or null if not initialized.
     */
    public static SessionManager getExistingInstance() {
        return instance;
    }

    /**
     * whether we are logging in.
     *
     * @return true if we are logging in.
     */
    public boolean isPendingLogin() {
        return loginPending;
    }

    /**
     * Whether authentication uses the public or the private API.
     *
     * @return the API mode used for authentication.
     */
    public Visibility getApiMode() {
        // Precedence is as follows. The forcing config flag wins first, then a device country
        // found in PrivateApiCountries, then a detected block when the config enables that check.
        // Otherwise the mode is public.
        if (ConfigManager.getInstance().getBoolean("InstagramSDK", "UsePrivateApi"))
            return Visibility.PRIVATE;
        if (isPrivateApiCountry() || isFacebookBlocked())
            return Visibility.PRIVATE;
        return Visibility.PUBLIC;
    }

    private boolean isPrivateApiCountry() {
        ArrayList countries = (ArrayList) ConfigManager.getInstance().getList("InstagramSDK", "PrivateApiCountries");
        if (countries != null && countries.size() > 0) {
            for (int i = 0; i < countries.size(); i++) {
                // getCountry gives the locale's region code. For example, a zh_CN locale yields
                // "CN", which matches a list containing "CN".
                if (Locale.getDefault().getCountry().equals(countries.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isFacebookBlocked() {
        // The network check runs only when the config switch is on, because && short-circuits.
        return ConfigManager.getInstance().getBoolean("InstagramSDK", "FaceBookBlockedUsePrivateApi") && NetworkUtils.isFacebookBlocked();
    }

    public Visibility getRequestApiMode() {
        // Private auth always forces private requests. Public auth can still send requests
        // privately when UsePrivateApiForRequest is set.
        if (getApiMode() == Visibility.PRIVATE) {
            return Visibility.PRIVATE;
        } else {
            if (ConfigManager.getInstance().getBoolean("InstagramSDK", "UsePrivateApiForRequest")) {
                return Visibility.PRIVATE;
            } else {
                return Visibility.PUBLIC;
            }
        }
    }

    /**
     * Cancel pending login request.
     */
    final void cancelCurrentAuth() {
        if (currentAuth != null) {
            // The listener is removed before the reference is dropped, so the cancelled flow is no
            // longer wired to onAuthResult.
            currentAuth.cancelAuth();
            currentAuth.removeListener(this);
            currentAuth = null;
        }
    }

    private void clearCredentials() {
        // Only the in-memory fields are cleared. The saved account and LastInstagramUserId are
        // left as they are.
        userId = null;
        clientId = null;
        userName = null;
        password = null;
        accessToken = null;
        cookie = null;
    }

    /**
     * 获取用户信息
     */
    private void requestSelfInfo() {
        // Runs after a client-role OAuth success, where only an access token is known. It fetches
        // the public "self" profile to learn the matching user id.
        AuthRequest request = AuthRequestFactory.createRequest("self", new AuthRequestCallback() {
            @Override
            public void requestCompleted(AuthResponse response) {
                if (response.getResponse() != null) {
                    JSONObject jsonObject = response.getResponse();
                    try {
                        Logger.debug("receive json from request self " + jsonObject.toString());
                        // A missing "data" or "id" throws JSONException, which is reported to the
                        // callbacks as an UnknownException failure.
                        String userId = ((JSONObject) jsonObject.get("data")).getString("id");
                        AuthToken token = DataParser.parseData(DataType.USER_INFO, jsonObject, Visibility.PUBLIC);
                        Logger.debug("receive self name is : " + ((UserInfo) token).getUsername());
                        if (userId != null) {
                            setCurrentUser(userId, accessToken);
                            AuthEvent authEvent = new AuthEvent(AuthEventType.AUTH_SUCCEEDED, null, userId, token);
                            // This result goes only to the auth callbacks, not to the public
                            // listeners.
                            dispatchPrivateAuthResult(authEvent);
                            persistCurrentUser();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dispatchPrivateAuthResult(new AuthEvent(AuthEventType.AUTH_FAILED, "UnknownException", null));
                    }
                } else {
                    dispatchPrivateAuthResult(new AuthEvent(AuthEventType.AUTH_FAILED, "UnknownException", null));
                }
            }
        });

        ((BaseInstagramRequest) request).setVisibility(Visibility.PUBLIC);
        ((BaseInstagramRequest) request).start();
    }

    /**
     * Resume authentication. Try to relogin with last session.
     */
    final void resumeAuth() {
        if (currentAuth == null) {
            fromBackground = true;
            // A silent re-login needs both a saved user name and a saved password. Without them
            // the login screen is used instead.
            if (userName == null || password == null || userName.length() <= 0 || password.length() <= 0) {
                startLoginActivity();
            } else {
                startCredentialAuth(userName, password);
            }
        }
    }

    /**
     * Start login activity.
     */
    private void startLoginActivity() {
        if (!loginActivityShown) {
            // With no previously logged-in user there is nobody to re-authenticate, so the waiting
            // callbacks get an immediate "isCanceled" failure.
            if (userId == null) {
                // no previous login
                dispatchPrivateAuthResult(new AuthEvent(AuthEventType.AUTH_FAILED, "isCanceled", null));
            } else {
                Intent i = new Intent(context, LoginActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because context is the application context
                // rather than an Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);

                loginActivityShown = true;
            }
        }
    }

    /**
     * Start authentication using public OAuth.
     *
     * @param windowContainer A container view that hosts the authentication view.
     */
    void startPublicAuth(ViewGroup windowContainer, AuthRole role) {
        // In private mode this does nothing at all.
        if (getApiMode() != Visibility.PRIVATE) {
            cancelCurrentAuth();

            clearCredentials();
            // The client id is taken fresh from config because clearCredentials has just nulled
            // it.
            clientId = ConfigManager.getInstance().getString("InstagramSDK", "ClientID");

            currentAuth = new InstagramPublicAuth();
            currentAuth.setListener(this);
            ((InstagramPublicAuth) currentAuth).auth(role, windowContainer);
        }
    }

    private void sendFinishBroadcast() {
        // Sent after every credential-login result, so receivers of this action learn that the
        // private flow ended.
        Intent intent1 = new Intent("FinishSDKPrivateView");
        context.sendBroadcast(intent1);
    }

    /**
     * Save the identity of last successfully logged in user.
     */
    private void saveLastUserId() {
        // Nothing is written while no user is set, so the previously saved id stays.
        if (userId != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("LastInstagramUserId", userId).commit();
        }
    }

    /**
     * Load the identity of last successfully logged in user from shared preferences.
     *
     * @return last successful login id, or null if not exist.
     */
    private String loadLastUserId() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPreferences.getString("LastInstagramUserId", null);
    }

    /**
     * Persist current user information.
     */
    final void persistCurrentUser() {
        // AccountCredentials stores empty strings as null, and saveAccount replaces any record
        // that has the same user id.
        AccountCredentials account = new AccountCredentials(userId, clientId, userName, password, accessToken, cookie);
        AccountStore.peekInstance().saveAccount(account);

        // The constructor reads this id on the next start to restore the session.
        saveLastUserId();

        Logger.debug("current user data is userID : " + userId + " userName : " + userName);
    }

    /**
     * Set currently authenticated user.
     *
     * @param id          user id.
     * @param accessToken user access token.
     */
    final void setCurrentUser(String id, String accessToken) {
        // The user name, password, client id and cookie already held are saved together with the
        // new id and token.
        userId = id;
        this.accessToken = accessToken;

        persistCurrentUser();
    }

    private void startCredentialAuth(String user, String pass) {
        // The old cookie is dropped, so only the cookie from this login can be recorded.
        cookie = null;

        currentAuth = new LoginTask();
        currentAuth.setListener(this);
        ((LoginTask) currentAuth).login(user, pass);
    }

    private void restoreCredentials() {
        // If no cached account matches userId, every field except userId is cleared.
        AccountCredentials account = AccountStore.peekInstance().findAccount(userId);

        if (account != null) {
            clientId = account.getClientId();
            userName = account.getUserName();
            password = account.getPassword();
            accessToken = account.getAccessToken();
            cookie = account.getCookies();
        } else {
            clientId = null;
            userName = null;
            password = null;
            accessToken = null;
            cookie = null;
        }
    }

    @Override
    public void showLogin(final ViewGroup windowContainer, final AuthRole role) {
        // The call runs inline on the main thread; otherwise it is posted there. As a result, auth
        // state changes only on the main thread, and loginWithCredentials and logout follow the
        // same pattern.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            startPublicAuth(windowContainer, role);
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                public void run() {
                    startPublicAuth(windowContainer, role);
                }
            });
        }
    }

    @Override
    public void loginWithCredentials(final String userId, final String sessionToken) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The session token becomes the access token and is persisted at once.
            setCurrentUser(userId, sessionToken);
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                public void run() {
                    setCurrentUser(userId, sessionToken);
                }
            });
        }
    }

    @Override
    public void logout() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Logout only cancels a running flow. The in-memory and stored session stay.
            cancelCurrentAuth();
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                public void run() {
                    cancelCurrentAuth();
                }
            });
        }
    }

    @Override
    public void addEventListener(AuthEventListener event) {
        synchronized (publicListeners) {
            publicListeners.add(event);
        }
    }

    @Override
    public void removeEventListener(AuthEventListener event) {
        synchronized (publicListeners) {
            publicListeners.remove(event);
        }
    }

    public void addAuthCallback(AuthCallback c) {
        // Both methods lock this object, matching the snapshot that dispatchPrivateAuthResult
        // copies under the same lock.
        synchronized (this) {
            authCallbacks.add(c);
        }
    }

    public void removeAuthCallback(AuthCallback c) {
        synchronized (this) {
            authCallbacks.remove(c);
        }
    }

    @Override
    public void onAuthResult(AuthEvent e, AuthBase auth) {
        switch (e.getEventType()) {
            case AUTH_SUCCEEDED:
                // Stored on every success, so a later resumeAuth can log in again without showing
                // the login screen.
                userName = auth.getUserName();
                password = auth.getPwd();
                Logger.debug("current username : " + userName);
                if (auth instanceof InstagramPublicAuth) {
                    // A client-role OAuth success carries only the access token in its extra info.
                    // The user id and the result come later from requestSelfInfo.
                    if (((InstagramPublicAuth) auth).authType() == AuthRole.CLIENT) {
                        accessToken = (String) e.getExtraInfo();
                        requestSelfInfo();
                    } else {
                        // Other roles report straight to the public listeners.
                        reportAuthResult(e);

                        currentAuth = null;
                    }
                } else {
                    // instance of login task
                    if (fromBackground && !TextUtils.equals(userId, ((LoginTask) auth).getUserId())) {
                        // auth background. user account changed!
                        restoreCredentials();
                        // In a background re-login, a different id from LoginTask means the
                        // credentials now belong to another account. For example, stored userId
                        // "A" and a LoginTask id "B" lead to restoreCredentials reloading A's
                        // fields (undoing the name and password set above), and the callbacks get
                        // a failure instead of a silent switch of user.
                        dispatchPrivateAuthResult(new AuthEvent(AuthEventType.AUTH_FAILED, "InvalidUsernameOrPasswordException", null));
                    } else {
                        loginActivityShown = false;
                        userId = ((LoginTask) auth).getUserId();
                        cookie = ((LoginTask) auth).getCookie();

                        // Foreground logins reach both the public listeners and the callbacks.
                        // Background logins reach only the callbacks.
                        if (!fromBackground) {
                            reportAuthResult(e);
                        }
                        dispatchPrivateAuthResult(e);
                    }

                    currentAuth = null;

                    // The broadcast and persistence run in both branches, so the rejected case
                    // saves A's restored credentials again.
                    sendFinishBroadcast();
                    persistCurrentUser();
                }
                break;
            case AUTH_FAILED:
                // Public OAuth failures go only to the public listeners. Credential failures
                // always reach the callbacks, and reach the public listeners only in the
                // foreground.
                if (auth instanceof InstagramPublicAuth) {
                    reportAuthResult(e);
                } else {
                    if (!fromBackground) {
                        reportAuthResult(e);
                    }
                    dispatchPrivateAuthResult(e);

                    sendFinishBroadcast();
                }
                currentAuth = null;

                break;
            // Any other event type is passed to the public listeners without changing any state.
            default:
                reportAuthResult(e);
                break;
        }
    }

    /**
     * Log the authentication result and pass it to the public event listeners on the main thread.
     *
     * @param e
     */
    void reportAuthResult(final AuthEvent e) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (e.getEventType() == AuthEventType.AUTH_SUCCEEDED) {
            // The analytics name follows getApiMode at report time, not the type of flow that
            // produced the event.
            if (getApiMode() == Visibility.PUBLIC) {
                AnalyticsAgent.getInstance().logEvent("HSInstagramSDK_Public_Auth_Succeed", map);
            } else {
                map.put("From", fromBackground ? "Background" : "Foreground");
                AnalyticsAgent.getInstance().logEvent("HSInstagramSDK_Private_Auth_Succeed", map);
            }
        } else if (e.getEventType() == AuthEventType.AUTH_FAILED) {
            // The reason is the event's exception string, such as "isCanceled".
            map.put("Reason", e.getException());
            if (getApiMode() == Visibility.PUBLIC) {
                AnalyticsAgent.getInstance().logEvent("HSInstagramSDK_Public_Auth_Failed", map);
            } else {
                map.put("From", fromBackground ? "Background" : "Foreground");
                AnalyticsAgent.getInstance().logEvent("HSInstagramSDK_Private_Auth_Failed", map);
            }
        }

        // Analytics are logged on the caller's thread, but the listeners are always invoked later
        // on the main thread.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < publicListeners.size(); i++) {
                    AuthEventListener l = (AuthEventListener) publicListeners.get(i);
                    l.onAuthEvent(e);
                }
            }
        });
    }

    /**
     * Dispatch returned authentication result from a private authentication flow to the auth
     * callbacks (requests waiting for a new session) on the main thread.
     * @param e
     */
    void dispatchPrivateAuthResult(final AuthEvent e) {
        // In the credential-login path, reportAuthResult logs foreground outcomes and this block
        // logs background ones, so each outcome is logged once.
        if (fromBackground) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("From", "Background");

            if (e.getEventType() == AuthEventType.AUTH_SUCCEEDED) {
                AnalyticsAgent.getInstance().logEvent("HSInstagramSDK_Private_Auth_Succeed", map);
            } else if (e.getEventType() == AuthEventType.AUTH_FAILED) {
                map.put("Reason", e.getException());
                AnalyticsAgent.getInstance().logEvent("HSInstagramSDK_Private_Auth_Failed", map);
            }
        }

        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                List callbacks;
                // Taking a copy under the lock lets a callback add or remove callbacks without
                // disturbing the loop.
                synchronized (SessionManager.this) {
                    callbacks = new ArrayList(authCallbacks);
                }
                for (int i = 0; i < callbacks.size(); i++) {
                    AuthCallback c = (AuthCallback) callbacks.get(i);
                    c.onAuthEvent(e);
                }
            }
        });
    }

    @Override
    public String getAppId() {
        return this.clientId;
    }

    @Override
    public String getCurrentUsername() {
        // This returns the user id, not the user name.
        return this.userId;
    }

    @Override
    public String getSessionToken() {
        return this.accessToken;
    }

    public String getCookie() {
        return this.cookie;
    }

    public void clearSession() {
        // The reset is queued behind work already posted to the main thread. It clears memory
        // only: it drops currentAuth without cancelling it and leaves the stored accounts
        // untouched.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                currentAuth = null;
                clientId = null;
                cookie = null;
                userId = null;
                userName = null;
                password = null;
                accessToken = null;
            }
        });
    }

    public void cancelLogin() {
        // Clears the screen guard so LoginActivity can be shown again, stops any running flow, and
        // tells the waiting callbacks that the login was cancelled.
        loginActivityShown = false;
        cancelCurrentAuth();

        dispatchPrivateAuthResult(new AuthEvent(AuthEventType.AUTH_FAILED, "isCanceled", null));
    }
}
