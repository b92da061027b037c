/*
 * Maps the two product kinds to the codes "inapp" and "subs". fromValue scans values() in order
 * and returns the first kind whose code matches, ignoring case, or null when none does. For
 * example, "SUBS" gives ITEM_TYPE_SUBS, while "x" or null gives null.
 */
package com.tormerio.iap.service;

public enum ProductType {
    ITEM_TYPE_INAPP("inapp"), ITEM_TYPE_SUBS("subs");

    public String value;

    private ProductType(String paramString) {
        this.value = paramString;
    }

    public static ProductType fromValue(String paramString) {
        ProductType[] arrayOfProductType = values();
        int i = arrayOfProductType.length;
        int j = 0;
        ProductType localProductType;
        while (true) {
            if (j >= i) {
                localProductType = null;
                break;
            }else {
                localProductType = arrayOfProductType[j];
                if (localProductType.value.equalsIgnoreCase(paramString))
                    break;
                j++;
            }
        }
        return localProductType;
    }
}
