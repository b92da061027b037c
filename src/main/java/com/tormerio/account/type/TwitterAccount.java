/*
 * Marker type for Twitter accounts that adds nothing beyond Account.
 */
package com.tormerio.account.type;

public interface TwitterAccount extends Account {
}
