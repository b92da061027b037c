/*
 * Edge insets in pixels and hex text color per bubble.
 */
package com.galmelin.instamessage.free.chat.bubble;

public class BubbleStyle {
    public int left;
    public int right;
    public int top;
    public int bottom;

    public String textColor = "#C0000000";
}
