/*
 * Selects whether ResizeAnimation animates through the transformation matrix or through layout
 * params.
 */
package com.eltevia.view;

public enum AnimationMode {
    MATRIX,
    LAYOUT
}
