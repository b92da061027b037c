package com.tormerio.emoticon.view;

/**
 * Width and height of an emoticon image in pixels of its @2x art.
 */
public class EmoticonSize {
    public int width;
    public int height;

    public EmoticonSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
