/*
 * Adds chat-list state to a user profile: unread count, pin flag, paid-item flags and the last
 * message. Instances are filled from a database cursor and ordered pinned first, then newest
 * first.
 */
package com.galmelin.instamessage.free.chatslist;

import android.database.Cursor;

import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;

public class ConversationItem extends UserProfile implements Comparable {
	public int unreadCount;
	public int conversationType;
	public ChatMessage lastMessage;
    public boolean pinnedToTop= false;
	public String flurryParameter;


	/**
	 * Bit set of unread paid items; the two constants below are its bits and can be combined, so 3
	 * means both.
	 */
	public int unreadPaidType;
	public static final int UNREAD_PAIDTYPE_LIKEPLUS = 0x01;
	public static final int UNREAD_PAIDTYPE_PRIVATENOTE = 0x02;

    public boolean highlighted;
	
	public ConversationItem() {
		super();

		this.lastMessage = new ChatMessage();

		this.isFriend = true;
	}




	public ConversationItem(Cursor c) {
		super();

		this.lastMessage = new ChatMessage();

		this.isFriend = true;

		this.loadFromCursor(c);

	}

	/**
	 * Pinned items sort before unpinned ones, and within one group a later lastMessage update date
	 * comes first. When this item is pinned and the other is not, the initial -1 stands.
	 */
	public int compareChats( ConversationItem another) {
        int result = -1;

        if (this.pinnedToTop == another.pinnedToTop) { // both are at the same group
            if (this.lastMessage.getUpdateDate() > another.lastMessage.getUpdateDate()) {
				result = -1;
			} else if (this.lastMessage.getUpdateDate() < another.lastMessage.getUpdateDate()) {
				result = 1;
			} else {
				result = 0;
			}
        } else if (this.pinnedToTop == false) { // the other conversation is pinned, so this one goes below it
            result = 1;
        }
        return result;
	}

	/**
	 * Each column is read in its own try, so one missing or unreadable column leaves only that
	 * field unchanged while the rest still load.
	 */
	@Override
	public void loadFromCursor(Cursor c) {
		super.loadFromCursor(c);
		try
		{
		this.unreadCount = c.getInt(c .getColumnIndex("unreadCount"));
        }
        catch(Exception e){}

        try
        {
            this.pinnedToTop= c.getInt(c .getColumnIndex("isTop"))==1;
        }
        catch(Exception e)
        {}

		try
		{
			this.unreadPaidType = c.getInt(c .getColumnIndex("unreadPaidType"));
		}
		catch(Exception e)
		{}

		try {
			this.flurryParameter = c.getString(c.getColumnIndex("flurryParameter"));
		} catch (Exception e){}

		try {
			this.conversationType = c.getInt(c.getColumnIndex("conversationType"));
		} catch (Exception e){}
	}

	@Override
	public int compareTo(Object another) {
		return this.compareChats((ConversationItem)another);
	}

}
