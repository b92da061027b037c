/*
 * Marker type for Google accounts that adds nothing beyond Account.
 */
package com.tormerio.account.type;

public interface GoogleAccount extends Account {
}
