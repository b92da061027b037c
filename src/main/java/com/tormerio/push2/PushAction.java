/*
 * Push actions, selected by ordinal from comma-separated numbers such as "0,2".
 */
package com.tormerio.push2;

enum PushAction {
	ActionOK, ActionCancel, ActionURL, ActionRate, ActionNotRate, ActionDownload, ActionMailTo, ActionOpen
}
