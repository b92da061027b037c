/*
 * Seeds the server, has bob send ann one text, delivers it and opens bob's chat. Three menu paths
 * then run in order on the same page: long press and the first list item copy the text, the header
 * menu's report entry with the third item files a report, and the block entry with its confirm
 * button blocks bob. Each step waits on the stub server's records or the local database before
 * checking. Blocking must close the chat and drop bob's conversation.
 */
package com.galmelin.instamessage.free.chat;

import static com.galmelin.instamessage.free.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.eltevia.navigation.PanelHeader;
import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.data.cache.UserDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;

import stubs.server.AppData;

/** copy a message's text (long press), report the user (report/user) and block them (block/update) from the chat menu. */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        seed(server);
    }

    @Test
    public void copyReportAndBlock() throws Exception {
        MainActivity activity = signedIn();
        String ann = igId(server, "ann");
        String bob = igId(server, "bob");
        new Peer(server, "bob").sendText(ann, "hello ann");
        deliverPushes(server, ann, 0);
        ChatPage page = openChat(activity, bob);
        // The received text is third, after two other rows, so row 2 is the one long-pressed
        // below.
        waitFor(() -> page.messages.size() == 3);

        row(page, 2).findViewById(R.id.layout_receive).performLongClick();
        idle(1);
        tapItem((AlertDialog) ShadowDialog.getLatestDialog(), 0); // Copy
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello ann", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menuButton(page).performClick();
        idle(1);
        activity.findViewById(R.id.tv_report_user).performClick();
        idle(1);
        // The item at position 2 reaches the server as reason "2".
        tapItem((AlertDialog) ShadowDialog.getLatestDialog(), 2); // spam
        waitFor(() -> server.state.appData.reports().size() == 1);
        AppData.Record report = server.state.appData.reports().get(0);
        assertEquals(bob, report.fields.getString("to_uid"));
        assertEquals("2", report.fields.getString("reason"));
        // Reports quote the conversation's messages, with each text URL-encoded.
        JSONObject quoted = report.fields.getJSONArray("messages").getJSONObject(0);
        assertEquals("hello ann", URLDecoder.decode(quoted.getString("text"), "UTF-8"));

        idle(1);
        menuButton(page).performClick();
        idle(1);
        activity.findViewById(R.id.tv_block_user).performClick();
        idle(1);
        // The button order of the confirm dialog is not assumed: the positive button is used when
        // its label is block_confirm, otherwise the negative one.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        View yes = confirm.getButton(AlertDialog.BUTTON_POSITIVE);
        if (!activity.getString(R.string.block_confirm).equals(((android.widget.Button) yes).getText().toString())) {
            yes = confirm.getButton(AlertDialog.BUTTON_NEGATIVE);
        }
        yes.performClick();
        // Both must hold: the server records the block, and no ChatPage is left in the main panel.
        waitFor(() -> server.state.appData.isBlocked(ann, bob) && find(activity.getMainPanel(), ChatPage.class) == null);
        assertTrue(UserDatabase.getInstance().isUserBlocked(bob));
        assertNull(UserDatabase.getInstance().getConversation(bob));
    }

    /**
     * Reads PanelHeader's private rightContainer field by reflection from the page's holder and
     * takes its first child as the menu button; a renamed field or a different child order breaks
     * this.
     */
    static View menuButton(ChatPage page) throws Exception {
        return ((ViewGroup) field(PanelHeader.class, "rightContainer").get(page.findHolder())).getChildAt(0);
    }

    /**
     * performItemClick gets the child view at that position with the index as both position and
     * id; getChildAt counts only laid-out views, so the index must be a visible item.
     */
    static void tapItem(AlertDialog dialog, int index) {
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(index), index, index);
        idle(1);
    }
}
