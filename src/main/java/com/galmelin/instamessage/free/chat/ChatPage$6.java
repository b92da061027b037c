package com.galmelin.instamessage.free.chat;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

class ChatPage$6 implements Runnable {
    final ChatPage page;

    ChatPage$6(final ChatPage chatPage) {
        this.page = chatPage;
    }
    
    public void run() {
        // -1 is MATCH_PARENT. The chat layout fills its parent, then the emoticon view is shown at
        // keyboard height with weight 0.
        page.chatLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, page.getKeyboardHeight(), 0.0f);
        page.emoticonView.setLayoutParams(layoutParams);
        page.emoticonView.setVisibility(View.VISIBLE);
    }
}
