/*
 * Sets whether a ViewAnimator offset is added to the start position or replaces it.
 */
package com.eltevia.view;

public enum OffsetType {
    RELATIVE,
    ABSOLUTE;
}
