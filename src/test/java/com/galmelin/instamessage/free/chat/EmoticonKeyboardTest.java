/*
 * Drives the chat page's emoticon keyboard as ann, signed in and chatting with bob. The test types
 * an emoji, removes it with the delete key, checks the recent page, and taps the sticker tab's
 * go-premium cell to reach the premium page. It then has bob send a sticker over HTTP with a push
 * and taps it once downloaded to bring up the intro alert. The helpers find keys by walking a
 * keyboard page's views and pick tabs by position in the keyboard's tab bar.
 */
package com.galmelin.instamessage.free.chat;

import static com.galmelin.instamessage.free.SignInHarness.shown;
import static com.galmelin.instamessage.free.SignInHarness.waitFor;
import static com.galmelin.instamessage.free.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.credits.CreditsPanel;
import com.tormerio.emoticon.EmoticonType;
import com.tormerio.emoticon.keyboard.CategoryPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * the emoticon keyboard (emoji page, delete key, recent page, the sticker page's go-premium cell
 * for a user without premium) and the sticker intro alert on tapping a received sticker.
 */
@RunWith(RobolectricTestRunner.class)
public class EmoticonKeyboardTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        // Both users must exist on the stub server before ann signs in and before bob signs in as
        // a Peer.
        seed(server);
    }

    @Test
    public void emojiRecentDeleteStickerGateAndIntro() throws Exception {
        MainActivity activity = signedIn();
        ChatPage page = openChat(activity, igId(server, "bob"));
        EditText input = (EditText) page.getRootView().findViewById(R.id.edit_sendmsg);
        // Opening the keyboard has to come first: the key lookups below read pages of
        // page.emoticonKeyboard, which the assertion shows as visible only after this tap.
        page.getRootView().findViewById(R.id.tv_emoticonbutton).performClick();
        idle(1);
        assertEquals(View.VISIBLE, page.emoticonView.getVisibility());

        keys(page, EmoticonType.EMOJI).get(0).performClick();
        // An emoji key inserts a bracketed tag such as [smile] as plain text, not a picture
        // character, so the field holds only that one tag.
        assertTrue(input.getText().toString().matches("\\[\\w+\\]"));
        List<View> keys = keys(page, EmoticonType.EMOJI);
        // keys() lists views in layout order, and the delete key is the last clickable view on the
        // emoji page.
        View delete = keys.get(keys.size() - 1);
        long now = SystemClock.uptimeMillis();
        // The delete key is driven by a down and an up touch 50 ms apart. Afterwards the field is
        // empty, so one delete removes the whole tag, not its last character.
        delete.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        delete.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("", input.getText().toString());
        tab(page, 0);
        // Tab 0 shows the recent page, which holds exactly the one emoji tapped above.
        assertEquals(1, ((CategoryPage) page.emoticonKeyboard.getPagesByType(EmoticonType.RECENT).get(0)).getEmoticonCount());

        tab(page, 2); // stickers: no pack, no premium -> the go-premium cell
        // With no sticker pack and no premium, the sticker page's button_layout is the go-premium
        // cell, and tapping it presents CreditsPanel.
        page.getRootView().findViewById(R.id.button_layout).performClick();
        idle(1);
        assertNotNull(find(activity.getMainPanel(), CreditsPanel.class));
        // The credits panel is dismissed through its parent so the chat page is on top again
        // before the sticker arrives.
        find(activity.getMainPanel(), CreditsPanel.class).getParentPanel().dismissPanel(false);
        idle(1);

        JSONObject sticker = new JSONObject().put("EmoticonType", 2).put("EmoticonVersion", "1")
                .put("EmoticonName", "oscar_onion_hi").put("EmoticonSize", new JSONObject().put("Width", 60).put("Height", 60));
        // bob's request carries an Emoticon message and a push, and the server queues the push for
        // ann.
        new Peer(server, "bob").send(igId(server, "ann"), new JSONObject().put("MsgType", "Emoticon")
                .put("Emoticon", new JSONArray().put(sticker)).put("text", "[sticker]"), "@bob sent a sticker");
        // Starting at 0 hands the app every push queued for ann, because none was delivered
        // earlier in this test.
        deliverPushes(server, igId(server, "ann"), 0);
        waitFor(() -> page.messages.get(page.messages.size() - 1).getType().equals("Emoticon"));
        View received = row(page, page.messages.size() - 1).findViewById(R.id.chat_emoticon_content_receive);
        // The tap is made only once the sticker image has downloaded; the intro alert is checked
        // after that tap.
        waitFor(() -> ((com.tormerio.emoticon.keyboard.StickerView) received).getStatus()
                == com.tormerio.emoticon.view.DownloadStatus.DownloadSuccess);
        received.performClick();
        idle(1);
        assertTrue(shown(activity, R.id.tv_button_gopa)); // the sticker intro alert, over the page
    }

    /** The keys the keyboard's page of this type shows now, in order. */
    static List<View> keys(ChatPage page, EmoticonType type) {
        // Only the first page of the type is read, through its container view.
        List<View> out = new ArrayList<View>();
        collect(((CategoryPage) page.emoticonKeyboard.getPagesByType(type).get(0)).getContainer(), out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        // A clickable or long-clickable view counts as a key and is not searched further, so a
        // key's inner views are never listed; hidden keys are skipped.
        if (v.hasOnClickListeners() || v.isLongClickable()) {
            if (v.isShown()) {
                out.add(v);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Taps the keyboard's tab at index (tab views alternate with divider lines). */
    static void tab(ChatPage page, int index) {
        // The tab bar is the keyboard view's third child (index 2).
        ViewGroup tabBar = (ViewGroup) ((ViewGroup) page.emoticonView).getChildAt(2);
        // Tab views sit at even positions because a divider follows each one, so index 2 selects
        // child 4.
        tabBar.getChildAt(2 * index).performClick();
        idle(1);
    }
}
