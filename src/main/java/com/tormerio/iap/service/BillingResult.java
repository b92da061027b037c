/*
 * Holds an outcome code, a message and an identifier; code 0 means success. PurchaseVerifier puts
 * its purchase count in the identifier.
 */
package com.tormerio.iap.service;

public class BillingResult {

    /**
     * Stays 0 when the no-argument constructor is used.
     */
    protected int identifier = 0;

    protected String message;
    protected int responseCode;

    public BillingResult(){

    }

    public BillingResult(int resultCode, String message, int identifier) {

        this.responseCode = resultCode;
        this.message = message;
        this.identifier = identifier;
    }

    public String getMessage() {
        return this.message;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public int getIdentifier() {
        return this.identifier;
    }

    public boolean isSuccess2() {
        // Only responseCode 0 counts as success; for example, 600 gives false.
        return this.responseCode == 0;
    }

    public String toString() {
        return "isSuccess():" + isSuccess2() + "  Identify: "+ this.identifier + "  ResultCode: " + this.responseCode + "  IabResultMessage: " + this.message;
    }
}
