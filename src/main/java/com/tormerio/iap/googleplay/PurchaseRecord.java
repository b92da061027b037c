package com.tormerio.iap.googleplay;

import com.tormerio.iap.service.ProductType;
import com.tormerio.iap.service.PurchaseInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the Play billing service reports it: the purchase JSON and its signature. The
 * developer payload carries the account id the purchase was made for.
 */
public class PurchaseRecord extends PurchaseInfo {
    private String orderId;
    private String token;
    private String purchaseData;
    private String signature;

    public PurchaseRecord(ProductType itemType, String purchaseData, String signature) throws JSONException {
        this.itemType = itemType;
        this.purchaseData = purchaseData;
        this.signature = signature;
        JSONObject json = new JSONObject(purchaseData);
        orderId = json.optString("orderId");
        transactionId = orderId;
        productId = json.optString("productId");
        purchaseTime = json.optLong("purchaseTime");
        accountId = json.optString("developerPayload");
        token = json.optString("token", json.optString("purchaseToken"));
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        return signature;
    }
}
