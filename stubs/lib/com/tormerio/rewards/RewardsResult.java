// Stand-in for the rewards SDK's result codes (com.tormerio.rewards, not in the tree and not
// served). The stand-in only ever reports UNAVAILABLE.
package com.tormerio.rewards;

public enum RewardsResult {
    UNAVAILABLE
}
