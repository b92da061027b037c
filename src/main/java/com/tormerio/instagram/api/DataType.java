package com.tormerio.instagram.api;

/**
 * Kinds of Instagram data DataParser turns into objects.
 */
public enum DataType {
    USER_INFO
}
