/*
 * Load states of HSIMImageView; getImageLoadStatus reports the current one.
 */
package com.eltevia.view;

public enum LoadStatus {
    INIT,
    LOADING,
    FINISHED,
    FAILED,
    CANCELED,
}
