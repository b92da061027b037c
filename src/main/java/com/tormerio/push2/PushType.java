/*
 * Lists three push kinds: notification, alert and redirect.
 */
package com.tormerio.push2;

enum PushType {
	HSPUSH_NOTIFICATION,
	HSPUSH_ALERT,
	HSPUSH_REDIRECT,
}
