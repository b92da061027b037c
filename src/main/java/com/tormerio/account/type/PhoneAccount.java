/*
 * Marker type for phone accounts that adds nothing beyond Account.
 */
package com.tormerio.account.type;

public interface PhoneAccount extends Account {
}
