package com.tormerio.push2;

import com.tormerio.util.Config;

public class SessionEndHelper {
	static SessionEndType getSessionEndType() {
		int val = Config.getInt("SessionEndType");
		// Negative values map to 0, which is SIMPLE_TIMEOUT. A positive code with no matching type
		// gives null.
		val = (val > 0) ? val : 0;
		return SessionEndType.fromCode(val);
	}
}
