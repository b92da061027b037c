package com.galmelin.instamessage.free.chat;

import android.content.Context;

import com.galmelin.instamessage.free.like.LikePlusPanel;

class ChatPage$9 extends LikePlusPanel {
    final ChatPage page;

    ChatPage$9(final ChatPage chatPage, final Context context, final String userId, final String source) {
        super(context, userId, source);
        this.page = chatPage;
    }
    
    @Override
    protected void destroy() {
        // Clears the page's likePlusDialog reference when the panel is destroyed, before the
        // parent teardown runs.
        page.likePlusDialog = null;
        super.destroy();
    }
}
