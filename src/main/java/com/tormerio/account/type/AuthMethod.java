/*
 * Phone verification channels, mapped from auth_type values in PhoneAccountImpl.
 */
package com.tormerio.account.type;

public enum AuthMethod {
    SMS_MT, SMS_MO, MMS_MO
}
