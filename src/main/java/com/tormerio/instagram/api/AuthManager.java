package com.tormerio.instagram.api;

import android.content.Context;
import android.view.ViewGroup;

import com.tormerio.instagram.impl.SessionManager;

/**
 * Entry point for authenticating the users of your app.
 */
public abstract class AuthManager {
    
    /** 
     * Call This to get an instance of AuthManager.
     */
    public static AuthManager getInstance(Context context) {
        return SessionManager.getInstance(context);
    }
    /**
     * Like the Context overload, but goes through getExistingInstance, which needs no Context.
     * LoginActivity calls this form.
     */
    public static AuthManager getInstance() {
        return SessionManager.getExistingInstance();
    }
    
    /**
     * Add an {@link AuthEventListener} to listen to authentication events.
     */
    public abstract void addEventListener(AuthEventListener listener);
    
    /**
     *  Remove an {@link AuthEventListener} from listen to authentication events.
     */
    public abstract void removeEventListener(AuthEventListener listener);
    
    /** 
     * Get the app ID of the current application.
     */
    public abstract String getAppId();
    
    /** 
     * Get the current logged-in username.
     * @return current logged-in username.
     */
    public abstract String getCurrentUsername();
    
    /**
     * The access token of the current session, or null when there is none.
     */
    public abstract String getSessionToken();
    
    /** 
     * Directly login a user with username and password.
     * 
     * @param user current user name of the logging user.
     * @param pwd current password of the logging user.
     */
    public abstract void loginWithCredentials(String user, String pwd);
    
    /**
     * Show the login UI in your view.
     * 
     * @param parent the container that you want to add the login view to.
     * @param role the role when auth manager using, refer to {@link AuthRole}.
     */
    public abstract void showLogin(ViewGroup parent, AuthRole role);
    
    /**
     * Log out the current user.
     */
    public abstract void logout();
}
