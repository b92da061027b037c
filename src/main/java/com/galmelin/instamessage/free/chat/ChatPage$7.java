package com.galmelin.instamessage.free.chat;

import android.widget.FrameLayout;

class ChatPage$7 implements Runnable {
    final ChatPage page;

    ChatPage$7(final ChatPage chatPage) {
        this.page = chatPage;
    }
    
    public void run() {
        // -1, -1 is MATCH_PARENT on both axes, so the chat layout fills its parent again.
        page.chatLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
    }
}
