package com.galmelin.instamessage.free.chat;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.chat.bubble2.AudioMessageItem;
import com.tormerio.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

class ChatPage$14 implements Observer {
    final ChatPage page;

    ChatPage$14(final ChatPage chatPage) {
        this.page = chatPage;
    }
    
    /**
     * Arguments are ignored. The input bar is deactivated, an interrupted auto-play is logged with
     * reason "Background", then auto-play is stopped.
     */
    @Override
    public void update(final Observable observable, final Object o) {
        page.controlBar.setActive(false);
        Logger.debug("Chat Panel HSIM_ACTIVITY_STOP");
        if (AudioMessageItem.autoPlaying) {
            final Map<String, String> map = new HashMap<String, String>();
            map.put("Reason", "Background");
            FlurryReporter.logEvent("Audio_AutoPlay_Broken", map);
        }
        // Stopped whether or not auto-play was running.
        ImageUtils.stopAudioAutoPlay();
    }
}
