/*
 * Drives the Chats tab against the seeded stub server. Bob sends ann a text and the push is
 * delivered, which gives the tab one conversation row with an unread count. The test pins that
 * row, then deletes it through the long-press menu. The empty view then replaces the list, and its
 * invite link opens the invite panel. The contextItem and text helpers work on whichever rows the
 * list currently shows.
 */
package com.galmelin.instamessage.free.chatslist;

import static com.galmelin.instamessage.free.SignInHarness.shown;
import static com.galmelin.instamessage.free.SignInHarness.waitFor;
import static com.galmelin.instamessage.free.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.chat.ChatTestSupport.Peer;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.invite.InviteTemplateView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** the Chats tab lists conversations with unread badges; pin, delete by long press; empty view with invite. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTabTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        seed(server);
    }

    @Test
    public void listPinDeleteAndInvite() throws Exception {
        MainActivity activity = signedIn();
        String ann = igId(server, "ann");
        new Peer(server, "bob").sendText(ann, "hello ann");
        deliverPushes(server, ann, 0);
        // The tab is opened only after the push, so the list is built from the stored
        // conversation.
        activity.findViewById(R.id.rl_tab_chats).performClick();
        ListView list = (ListView) tabs(activity).getChatsTab().getRootView().findViewById(R.id.lv_chats);
        // one row and the list footer
        waitFor(() -> list.getChildCount() == 2 && "bob".equals(text(list.getChildAt(0), R.id.chatslistitem_username)));
        // The row shows the last message text, and the single unread text gives a badge of 1.
        assertEquals("hello ann", text(list.getChildAt(0), R.id.chatslistitem_lasttext));
        assertEquals("1", text(list.getChildAt(0), R.id.chatslistitem_unread));
        // a tap on the footer below the last row opens nothing and keeps the list up
        assertTrue(list.getChildAt(1).isShown());
        // Position 1 is the footer. The click goes through the list's own item-click path, and the
        // list must stay shown afterwards.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertTrue(list.isShown());

        // Menu index 0 pins the conversation. The flag is read from the database because the menu
        // writes it there.
        contextItem(list, 0, 0); // pin
        assertTrue(UserDatabase.getInstance().getConversation(igId(server, "bob")).pinnedToTop);
        // Menu index 1 deletes the only conversation, so the wait below expects the empty view
        // rather than a shorter list.
        contextItem(list, 0, 1); // delete
        waitFor(() -> shown(activity, R.id.ll_nomessage));
        assertFalse(list.isShown());
        activity.findViewById(R.id.tv_chats_nomessage_invite).performClick();
        // Lets the main looper run the queued navigation before the invite panel is searched for.
        idle(1);
        assertNotNull(find(activity.getMainPanel(), InviteTemplateView.class));
    }

    /**
     * Reads the text of the TextView with this id inside one row.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and taps the menu item at index. */
    static void contextItem(ListView list, int row, int index) {
        // The long press opens the context menu as an AlertDialog, and idling lets it appear.
        list.getChildAt(row).performLongClick();
        idle(1);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu's position and id are both passed as index. A second idle runs what the choice
        // queued.
        menu.getListView().performItemClick(menu.getListView().getChildAt(index), index, index);
        idle(1);
    }
}
