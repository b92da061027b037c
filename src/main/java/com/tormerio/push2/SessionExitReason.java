package com.tormerio.push2;

/**
 * How the app last left the foreground. It is reset to UNKNOWN on each start.
 */
public enum SessionExitReason {
	UNKNOWN,
	KEY_BACK, // Back键退出
	KEY_HOME, // Home键退出
	OTHER, // 其他退出
}
