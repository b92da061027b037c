/*
 * Declares the store billing operations that callers reach through PurchaseServiceFactory:
 * checking, requesting, verifying and consuming purchases, checking support, registering
 * VerifyListener instances, and switching auto-consume.
 */
package com.tormerio.iap.service;

import java.util.ArrayList;

public interface BillingService {

    int checkPurchase(String paramString1, String paramString2);

    void addListener(VerifyListener paramHSVerifyListener);

    void consumePurchase(String paramString);
    void removeListener(VerifyListener listener);

    boolean isSupported(String paramString);

    void setAutoConsume(boolean paramBoolean);

    void requestPurchase(String paramString1, ArrayList paramArrayList, String paramString2, String paramString3, String paramString4);

    int verifyPurchase(String paramString1, String paramString2);
}
