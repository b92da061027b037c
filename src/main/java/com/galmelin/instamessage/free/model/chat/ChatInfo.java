/*
 * Plain holder for a chat's id, sequence range, type and change kind; Integer.MIN_VALUE and INIT
 * mean the value is unset.
 */
package com.galmelin.instamessage.free.model.chat;

import com.galmelin.instamessage.free.data.sync.ChangeType;

public class ChatInfo {
    public String chatId;
    public int startSeq = Integer.MIN_VALUE;
    public int endSeq = Integer.MIN_VALUE;
    public ChatType chatType = ChatType.INIT;
    public ChangeType changeType = ChangeType.INIT;
}
