/*
 * Reads the SessionEndType setting, turns negative values into 0 and maps the code to a
 * SessionEndType.
 */
package com.tormerio.push2;

import com.tormerio.util.ConfigManager;

public class SessionEndHelper {
	static SessionEndType getSessionEndType() {
		int val = ConfigManager.getInstance().getInt("SessionEndType");
		val = (val > 0) ? val : 0;
		return SessionEndType.fromCode(val);
	}
}
