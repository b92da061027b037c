package com.galmelin.instamessage.free.chat;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.MenuItem;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;

import java.util.Observable;
import java.util.Observer;

class ChatPage$4 implements Observer {
    final ChatPage page;

    ChatPage$4(final ChatPage chatPage) {
        this.page = chatPage;
    }
    
    @Override
    public void update(final Observable observable, final Object o) {
        // Only the copy item is handled: it puts the emoticonSwitcher message text on the legacy
        // android.text clipboard. Other items are ignored.
        if (((MenuItem)o).getItemId() == R.id.menuitem_message_context_copy) {
            FlurryReporter.logEvent("Conversation_Copy_Clicked");
            ((ClipboardManager) page.getHost().getSystemService(Context.CLIPBOARD_SERVICE)).setText(page.emoticonSwitcher.message.getText());
        }
    }
}
