package com.galmelin.instamessage.free.chat;

class ChatPage$8 implements Runnable {
    final ChatPage page;

    ChatPage$8(final ChatPage chatPage) {
        this.page = chatPage;
    }
    
    public void run() {
        // 2 is TRANSCRIPT_MODE_ALWAYS_SCROLL, so the list keeps scrolling to the newest item.
        page.chatList.setTranscriptMode(2);
    }
}
