/*
 * Per-page template state: the animation name, the caption text and whether its tip is dismissed.
 */
package com.galmelin.instamessage.free.like;

public class LikeInputItem {
	public String resName;
	public String text;
	public boolean tipHidden = false;
}
