// Stand-in for the rewards SDK's reward description (com.tormerio.rewards, not in the tree and not
// served). The app never reads it; the stand-in never creates one.
package com.tormerio.rewards;

public class RewardsInfo {
}
