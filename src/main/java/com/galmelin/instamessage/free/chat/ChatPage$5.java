package com.galmelin.instamessage.free.chat;

class ChatPage$5 implements Runnable {
    final ChatPage page;

    ChatPage$5(final ChatPage chatPage) {
        this.page = chatPage;
    }
    
    public void run() {
        // Reloads the avatar with true, the same flag used when the profile URL changes.
        page.setAvatarImage(true);
    }
}
