/*
 * States of the expired-bubble banner, persisted by ordinal per session.
 */
package com.galmelin.instamessage.free.chat.bubble;

public enum ExpiredBannerStatus{
	INIT,
	PREMIUM, //付费用户
	NORMAL_NOTSHOW,
	NORMAL_SHOW,
	NORMAL_CLOSE; //免费用户点过close
}
