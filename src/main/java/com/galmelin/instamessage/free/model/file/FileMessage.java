/*
 * Plain holder for a file message's location, timing and state. Integer.MIN_VALUE and INIT mark
 * unset values, and a null Boolean means the sent or read flag is unknown.
 */
package com.galmelin.instamessage.free.model.file;

import com.galmelin.instamessage.free.data.sync.ChangeType;

import java.util.ArrayList;

public class FileMessage {

    public String url;
    public String localPath;
    public ArrayList attachments;
    public String mimeType;
    public long timestamp = Integer.MIN_VALUE;
    public Boolean isSent = null;
    public Boolean isRead = null;
    public long receiveTime = Integer.MIN_VALUE;
    public FileState state = FileState.INIT;
    public ChangeType changeType = ChangeType.INIT;
}
