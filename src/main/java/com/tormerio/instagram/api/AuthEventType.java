/*
 * Kinds of authentication event: the login outcome, the web view load stages, and a wrong password
 * entry.
 */
package com.tormerio.instagram.api;

public enum AuthEventType {
    
    AUTH_SUCCEEDED,
    AUTH_FAILED,
    WEBVIEW_START_LOAD,
    WEBVIEW_FINISH_LOAD,
    WEBVIEW_FAIL_LOAD,
    ENTER_WRONG_PASSWORD,
}
