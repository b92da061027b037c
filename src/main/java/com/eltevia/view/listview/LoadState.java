/*
 * Enumerates four load states with no behaviour attached.
 */
package com.eltevia.view.listview;

public enum LoadState{
	NORMAL,
	LOADING,
	FAILED,
	FINISHED
}
