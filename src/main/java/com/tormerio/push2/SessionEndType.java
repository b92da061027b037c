/*
 * Lists the ways a session can end, each with an integer code. A static table is filled once from
 * values() so that a code can be mapped back to its constant.
 */
package com.tormerio.push2;

import android.util.SparseArray;

enum SessionEndType {
	SIMPLE_TIMEOUT(0), // 简单计数session
	BACK_AND_HOME_KEY(1); // Back键和home键触发退出、计数session

	private int code;
	private static final SparseArray codeToType = new SparseArray();
	
	static {
		SessionEndType[] types = values();
        int count = types.length;

        for(int index = 0; index < count; ++index) {
            SessionEndType t = types[index];
            codeToType.put(Integer.valueOf(t.getCode()), t);
        }

	}
	
	private SessionEndType(int code) {
		this.code = code;
	}

	public static SessionEndType fromCode(int code) {
		// SparseArray.get returns null for a code with no constant, such as 2. SessionEndHelper
		// clamps negative codes but not large ones.
		return (SessionEndType) codeToType.get(Integer.valueOf(code).intValue());
	}

	public int getCode() {
		return code;
	}
	
	
	
}
