package com.tormerio.iap.service;

/**
 * The store a billing service talks to; PurchaseServiceFactory serves GOOGLE.
 */
public enum StoreType {
    GOOGLE
}
