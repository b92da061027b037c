/*
 * Callback for an emoticon being picked from the panel, and for the panel closing.
 */
package com.tormerio.emoticon.keyboard;

import com.tormerio.emoticon.EmoticonType;

public abstract interface PanelListener {

	public abstract void onItemSelected(EmoticonType type, String content, Object meta);

	public abstract void onClosed();
}
