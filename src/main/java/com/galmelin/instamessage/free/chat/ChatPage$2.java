package com.galmelin.instamessage.free.chat;

class ChatPage$2 implements Runnable {
    final ChatPage panel;

    ChatPage$2(final ChatPage chatPage) {
        this.panel = chatPage;
    }

    public void run() {
        // 8 is View.GONE: the progress layout is removed before messages load.
        panel.progressLayout.setVisibility(8);
        panel.loadMessages();
    }
}
