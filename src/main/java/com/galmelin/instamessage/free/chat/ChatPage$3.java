package com.galmelin.instamessage.free.chat;

import android.content.Context;

import com.galmelin.instamessage.free.base.ClosableDialog;

class ChatPage$3 extends ClosableDialog {
    final ChatPage page;

    ChatPage$3(final ChatPage chatPage, final Context context) {
        super(context);
        this.page = chatPage;
    }

    /**
     * On close, the multimedia button is reset and the page drops its panel reference before the
     * dialog tears down.
     */
    @Override
    protected void destroy() {
        page.setMultimediaButtonActive(false);
        page.multimediaPanel = null;
        super.destroy();
    }
}
