/*
 * A raw HashMap subtype with no members of its own; both stores empty theirs in clear.
 */
package com.galmelin.instamessage.free.relationsync;

import java.util.HashMap;

public class RecordMap extends HashMap {
}
