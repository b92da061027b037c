package com.tormerio.instagram.api;

/**
 * Define the visibility setting.
 *
 */
public enum Visibility {
    /**
     * Two-valued visibility setting.
     */
    PUBLIC, PRIVATE
}
