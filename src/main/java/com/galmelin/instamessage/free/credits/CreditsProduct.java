package com.galmelin.instamessage.free.credits;

/**
 * One credit package row. runPendingActions fills it, and a blank instance marks a slot with no
 * config.
 */
public class CreditsProduct {
    /**
     * sku
     */
    public String productSku;
    /**
     * product key, such as product_3
     */
    public String productKey;
    /**
     * credits number
     */
    public String credits;
    /**
     * Is Hot
     */
    public boolean isHot = false;
    /**
     * Save Label
     */
    public String saveLabel;
    /**
     * Price Label
     */
    public String priceText;
    /**
     * Icon
     */
    public int iconRes;
}
