package com.galmelin.instamessage.free.chat;

import android.view.MotionEvent;
import android.view.View;

class ChatPage$11 implements View.OnTouchListener {
    final ChatPage panel;

    ChatPage$11(final ChatPage chatPage) {
        this.panel = chatPage;
    }

    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // 0 is MotionEvent.ACTION_DOWN, so the first touch hides the soft keyboard and emoticon
        // panel.
        if (motionEvent.getAction() == 0) {
            panel.controlBar.hideSoftInput();
            panel.setEmoticonPanelVisible(false);
        }
        // Returning false leaves the event unconsumed for the view.
        return false;
    }
}
