/*
 * One parsed sync response; its bounds start inverted, so the first real seq_id sets both of them.
 */
package com.galmelin.instamessage.free.inbox;

import java.util.ArrayList;

class SyncBatch {
    ArrayList items;
    Long minSeqId;
    Long maxSeqId;
    final DeltaSync owner;

    SyncBatch(DeltaSync owner) {
        this.owner = owner;
        minSeqId = Long.MAX_VALUE;
        maxSeqId = Long.MIN_VALUE;
    }
}
