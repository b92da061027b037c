/*
 * Maps a chat message to its bubble look: getBubbleKey turns the message's theme into a table key,
 * falling back to "default", and both getBubbleStyle and getDrawableName build on that key. The
 * theme table is parsed from a bundled plist on first use and cached in the static bubbleConfig.
 * getBubbleKey fills that field, so it must run before bubbleConfig is read. Each style comes from
 * the theme's entry named after the capitalized message type, with horizontal insets swapped for
 * received messages.
 */
package com.galmelin.instamessage.free.chat.bubble;

import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.tormerio.util.PlistParser;
import com.eltevia.navigation.PanelActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ChatBubbleConfig {

    /**
     * Maps each theme name to its per-type style map. It stays null until the first load, and
     * stays null if that load fails, so a later call tries again.
     */
    public static Map bubbleConfig = null;

    public static BubbleStyle getBubbleStyle(ChatMessage msg) {
        String themeName = getBubbleKey(msg);

        HashMap theme = (HashMap) bubbleConfig.get(themeName);

        BubbleStyle resut = new BubbleStyle();
        // Style entries are keyed by the capitalized type, so type "text" looks up "Text". A
        // missing entry keeps zero insets and the default color.
        String key = capitalize(msg.getType());

        if (theme.containsKey(key)) {
            resut = parseStyle(theme.get(key));
        }

        // Received bubbles are mirrored, so the horizontal insets swap sides
        if (!msg.isSendByMe()) {
            int tempright = resut.right;
            resut.right = resut.left;
            resut.left = tempright;
        }
        return resut;
    }

    private static BubbleStyle parseStyle(Object obj) {
        HashMap stylemap = (HashMap) obj;
        BubbleStyle resut = new BubbleStyle();
        if (stylemap.containsKey("EdgeInsets")) {
            HashMap insetsmap = (HashMap) stylemap.get("EdgeInsets");
            // Each inset value must be an Integer or the cast throws. The values are given in dp
            // and converted to pixels.
            resut.top = PanelActivity.dpToPx((Integer)insetsmap.get("Top"));
            resut.left = PanelActivity.dpToPx((Integer)insetsmap.get("Left"));
            resut.right = PanelActivity.dpToPx((Integer)insetsmap.get("Right"));
            resut.bottom = PanelActivity.dpToPx((Integer)insetsmap.get("Bottom"));

        }

        if (stylemap.containsKey("TextColor")) {
            // The value is read as a float, truncated to an int and written as lowercase hex with
            // no padding, so "255.0" becomes "#ff".
            resut.textColor = "#" + Integer.toHexString(Float.valueOf(Float.parseFloat(stylemap.get("TextColor").toString())).intValue());
        }

        return resut;
    }

    private static String capitalize(String text) {
        // text must be non-empty, because substring(0, 1) throws on an empty string.
        String ca = text.substring(0, 1).toUpperCase();
        return ca + text.substring(1);
    }

    private static Map loadConfig() {
        Map thems = null;
        InputStream inputStream = null;
        try {
            inputStream = IMApplication.getInstance().getAssets().open("bubbles/bubbleconfig.plist");
            // Open and parse errors are swallowed, and the method then returns null.
            thems = PlistParser.parse(inputStream);
        } catch (IOException e) {

        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {

            }
        }
        return thems;
    }

    public static int getDrawableId(ChatMessage msg) {
        // Resources.getIdentifier returns 0 when no drawable has the built name.
        return IMApplication.getInstance().getResources().getIdentifier(getDrawableName(msg), "drawable", IMApplication.getInstance().getPackageName());
    }

    // Theme key without the "b/" prefix, falling back to the default theme
    private static String getBubbleKey(ChatMessage msg) {
        if (bubbleConfig == null)
            bubbleConfig = loadConfig();
        // Evaluates to "default".
        String themeName = "b/default".toLowerCase().substring(2);
        // Only themes that start with "b/", in any case, are considered. For example "B/Vip_Sea"
        // becomes "vip_sea", which is kept only if the table has that key.
        if (msg.getBubbleTheme().toLowerCase().substring(0, 2).equalsIgnoreCase("b/")) {
            themeName = msg.getBubbleTheme().toLowerCase().substring(2);
            if (!bubbleConfig.containsKey(themeName)) {
                themeName = "b/default".toLowerCase().substring(2);
            }
        }
        return themeName;
    }

    private static String getDrawableName(ChatMessage msg) {
        String resName = "messenger";
        if (msg.getType().equalsIgnoreCase("text")) {
            resName = "selector";
        }
        // For example, a received "image" message under theme "vip_sea" becomes
        // messenger_chat_image_receive_vip_sea, while a sent text message's name starts with
        // selector_chat_text_sendout.
        resName = resName + "_chat_" + msg.getType().toLowerCase();

        if (msg.isSendByMe()) {
            resName += "_sendout";
        } else
            resName += "_receive";

        return resName += "_" + getBubbleKey(msg);
    }
}
