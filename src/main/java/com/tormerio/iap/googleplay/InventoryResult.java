package com.tormerio.iap.googleplay;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the Play billing service reports as owned, in-app items and subscriptions.
 */
public class InventoryResult {
    private final ArrayList<PurchaseRecord> purchases = new ArrayList<PurchaseRecord>();

    void addPurchase(PurchaseRecord purchase) {
        purchases.add(purchase);
    }

    public List getPurchases() {
        return purchases;
    }
}
