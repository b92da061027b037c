/*
 * Failure passed to LoadCallback.onFailure, carrying the HSIMImageView whose load failed.
 */
package com.eltevia.view;

public class ImageLoadException extends Exception {

    final HSIMImageView view;

    public ImageLoadException(HSIMImageView view) {
        this.view = view;
    }
}
