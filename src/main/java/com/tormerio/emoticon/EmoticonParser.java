/*
 * Finds tags of the form [name] in text. A name counts only if, ignoring case, a PNG of that name
 * exists in the emoji asset folder.
 */
package com.tormerio.emoticon;

import com.tormerio.util.AppContext;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmoticonParser {
    private static ArrayList emoticonNames;

    public static boolean isEmoticonName(String name) {
        // The asset listing is read lazily on the first call and then cached. If listing throws,
        // the cached list stays empty and every later check returns false.
        if (emoticonNames == null) {
            emoticonNames = new ArrayList();
            try {
                for (String fileName : AppContext.context.getAssets().list("emoticon/emoji/items")) {
                    // Lower-cased before ".png" is removed, so "Smile.PNG" becomes "smile".
                    emoticonNames.add(fileName.toLowerCase().replace(".png", ""));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return emoticonNames.contains(name.toLowerCase());
    }

    // Finds "[name]" tags naming a known emoticon; returns null when there are none
    public static JSONArray parseEmoticonTags(String text) {
        int nextOpen;
        JSONArray tags = new JSONArray();
        for (int open = text.indexOf("[", 0); open >= 0; open = nextOpen) {
            int close = text.indexOf("]", open + 1);
            if (close < 0) {
                break;
            }
            // A tag counts only if no other [ appears before its ]. In "[a[b]", the [ at 0 is
            // skipped because nextOpen 2 is less than close 4, and the scan then yields the tag b.
            nextOpen = text.indexOf("[", open + 1);
            if (nextOpen < 0 || nextOpen > close) {
                String name = text.substring(open + 1, close);
                if (isEmoticonName(name)) {
                    try {
                        JSONObject tag = new JSONObject();
                        tag.put("from", open);
                        // The length covers both brackets: "[ab]" starting at 3 gives close 6, so
                        // from is 3 and length is 4.
                        tag.put("length", (close + 1) - open);
                        tag.put("name", name);
                        tags.put(tag);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (tags.length() == 0) {
            return null;
        }
        return tags;
    }
}
