package com.galmelin.instamessage.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.ChatTestSupport;
import com.eltevia.events.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Instagram refuses the app's token (profile refresh on coming to the foreground): the re-login
 * dialog, then the sign-in screen over the tabs; signing in again as the same user keeps the tabs,
 * and a chat then opens with its history.
 */
@RunWith(RobolectricTestRunner.class)
public class InvalidTokenTest extends SignInHarness {

    @Test
    public void reLoginOverTabs() throws Exception {
        signUpElsewhere(server, "ann");
        SignedInScenario.appUser(server, "bob", Double.NaN, Double.NaN, null);
        MainActivity activity = startApp();
        signIn(activity, "ann");
        waitFor(() -> shown(activity, R.id.rl_tab_explore));
        server.state.revokeTokens(server.state.igUserByName("ann").id);
        android.view.View tabs = activity.findViewById(R.id.rl_tab_explore);

        MainApplication.eventBus.post("HSIM_APP_ENTER_FOREGROUND");
        tapDialog(activity, R.string.alertIGMInvalidAccessToken_text, DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> webView(activity) != null && shadowOf(webView(activity)).getLastLoadedUrl() != null);
        assertTrue(shown(activity, R.id.web_layout));

        submit(webView(activity), "ann", "ann-pass", "login");
        waitFor(() -> !shown(activity, R.id.web_layout));
        assertTrue(shown(activity, R.id.rl_tab_explore));
        // the same tabs, not torn down and built again
        assertTrue(tabs == activity.findViewById(R.id.rl_tab_explore));
        assertTrue(AccountManager.isLoggedIn());
        assertEquals(server.state.igUserByName("ann").id, server.state.tokenUser(com.tormerio.instagram.api.AuthManager.getInstance().getSessionToken()));

        // bob's new message: his chat opens from the list with its history, and a reply shows
        String ann = ChatTestSupport.igId(server, "ann");
        new ChatTestSupport.Peer(server, "bob").sendText(ann, "hi ann");
        ChatTestSupport.deliverPushes(server, ann, 0);
        ChatPage chat = ChatTestSupport.openFromChatsList(activity);
        waitFor(() -> ChatTestSupport.messages(chat).size() == 3);
        assertEquals("hi ann", ((TextView) ChatTestSupport.row(chat, 2).findViewById(R.id.tv_text_receive)).getText().toString());
        ChatTestSupport.sendAndSee(chat, "hello bob");
    }
}
