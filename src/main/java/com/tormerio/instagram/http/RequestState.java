/*
 * Lifecycle states of an HttpRequest; start() proceeds only from Init.
 */
package com.tormerio.instagram.http;

public enum RequestState {
    Init,
    Running,
    Finished,
    Failed,
    Canceled
}
