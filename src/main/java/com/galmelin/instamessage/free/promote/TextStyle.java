/*
 * Holds the styling of a text element, parsed one key/value pair at a time from slash-separated
 * property keys. parseProperty first offers each pair to ElementInfo; pairs that ElementInfo does
 * not handle are sorted by key into the font, text-colour, shadow-colour and shadow-offset maps,
 * or into the content string. The getters then turn those maps into an ARGB int or a Size for
 * TextElement.draw.
 */
package com.galmelin.instamessage.free.promote;

import android.graphics.Color;

import java.util.HashMap;

public class TextStyle extends ElementInfo {
    private HashMap textColors = new HashMap();
    private HashMap shadowColors = new HashMap();
    private HashMap shadowOffsets = new HashMap();
    private HashMap fonts = new HashMap();
    private String content;

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public boolean parseProperty(String value, String key) {
        boolean result = false;
        if (key != null && key.length() > 0) {
            // The superclass gets the first chance at each key, so any key it handles never
            // reaches the maps below.
            result = super.parseProperty(value, key);

            String subKey;

            if (result == false) {
                result = true;
                // Only the part after the last "/" is kept as the sub-key, so "textColor/red" with
                // "255" stores red=255. The branches are tested in order by substring, so the
                // first one that matches wins.
                if (key.contains("font/")) {
                    subKey = key.substring(key.lastIndexOf("/") + 1);
                    fonts.put(subKey, value);
                } else if (key.contains("textColor/")) {
                    subKey = key.substring(key.lastIndexOf("/") + 1);
                    textColors.put(subKey, Integer.parseInt(value));
                } else if (key.contains("shadowColor/")) {
                    subKey = key.substring(key.lastIndexOf("/") + 1);
                    shadowColors.put(subKey, Integer.parseInt(value));
                } else if (key.contains("content")) {
                    this.setContent(value);
                } else if (key.contains("shadowOffset/")) {
                    subKey = key.substring(key.lastIndexOf("/") + 1);
                    shadowOffsets.put(subKey, Float.parseFloat(value));
                }else {
                    // Unknown keys report false so the caller can tell the property was not
                    // handled.
                    result = false;
                }
            }
        }
        return result;
    }

    public HashMap getFonts() {
        return fonts;
    }

    public int getTextColor() {
        if (textColors == null) return 0;
        // All four channels must be present, or unboxing a missing one throws a
        // NullPointerException. Color.argb packs them as alpha, red, green, blue.
        int red = (Integer) textColors.get("red");
        int green = (Integer) textColors.get("green");
        int blue = (Integer) textColors.get("blue");
        int alpha = (Integer) textColors.get("alpha");

        return Color.argb(alpha, red, green, blue);
    }

    public int getShadowColor() {
        // When no shadow colour was parsed, this returns 0 instead of reading channels.
        if (shadowColors == null || shadowColors.size() <= 0) return 0;
        int red = (Integer) shadowColors.get("red");
        int green = (Integer) shadowColors.get("green");
        int blue = (Integer) shadowColors.get("blue");
        int alpha = (Integer) shadowColors.get("alpha");

        return Color.argb(alpha, red, green, blue);
    }

    public Size getShadowOffset() {
        float width = (Float)shadowOffsets.get("width");
        float height = (Float)shadowOffsets.get("height");
        return new Size(width,height);
    }
}
