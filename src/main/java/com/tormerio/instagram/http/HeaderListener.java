/*
 * Callback fired by HttpRequest after it has handled a response's headers.
 */
package com.tormerio.instagram.http;

public interface HeaderListener {
    void onHeaderRead();
}
