/*
 * Holds a purchase's identifiers, type, status, balance and time. Only accountId and balance have
 * setters, so the other fields are filled by subclasses or by code in this package.
 * PurchaseVerifier stores the server's returned value as the balance.
 */
package com.tormerio.iap.service;

public class PurchaseInfo {
    protected String transactionId;

    protected String balance;
    protected StoreType status;
    protected ProductType itemType;

    protected String accountId;
    protected String productId;
    protected long purchaseTime;

    public ProductType getItemType() {
        return itemType;
    }

    public void setAccountId(String paramString){
        accountId = paramString;
    }

    public String getTransactionId(){
        return transactionId;
    }


    public void setBalance(String paramString)
    {
        balance = paramString;
    }

    public String getProductId(){
        return productId;
    }

    public String getAccountId(){
        return accountId;
    }
    public String getBalance(){
        return balance;
    }
    /**
     * The text includes only product, account and balance.
     */
    public String toString(){
        return "HSPurchaseInfo ProductID："+ productId + " AccountID:" +accountId + " Balance:"+ balance;
    }
}
