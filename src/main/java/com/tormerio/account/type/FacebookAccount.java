/*
 * Marker type for Facebook accounts that adds nothing beyond Account.
 */
package com.tormerio.account.type;

public interface FacebookAccount extends Account {
}
