/*
 * Holds one chat message, maps it to a row of the Message table in UserDatabase, and offers static
 * helpers that query that table by user id. readFromCursor fills fields column by column with
 * fallbacks, and toContentValues writes them back. save goes through saveOrInsert, which updates
 * the row matching messageId and inserts when none matched, taking the new row id as the message
 * id. cacheData holds a JSON string parsed on demand into cacheJson, while extras lives only in
 * memory and is never stored.
 */
package com.galmelin.instamessage.free.chat.receive;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.galmelin.instamessage.free.chat.bubble.ChatBubbleSettingsView;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.data.cache.AppDatabase;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.media.AppUtils;

public class ChatMessage {
	private String userId;
	private long updateDate;

	private boolean sendByMe;

	private String text;
	private String type;
	private ArrayList files;
	private String bubbleTheme;
	private int status;

	private Map extras;
	private boolean read;

	private long messageId;

	/**
	 * Stored in the cacheData column. putJsonValue rewrites it from cacheJson, but assigning it
	 * directly after cacheJson was parsed leaves cacheJson out of step, since parseCacheJson
	 * parses only once.
	 */
	public String cacheData;
	private JSONObject cacheJson;

	public ChatMessage() {

	}

	public ChatMessage(Cursor cursor) {
		readFromCursor(cursor);
	}

	public ChatMessage(String userId, String text, boolean sendByMe, boolean read, String type, ArrayList files) {
		// An id of -1 makes the first save's update normally match no row, so saveOrInsert inserts
		// and assigns the real id.
		setMessageId(-1);
		setUserId(userId);
		setText(text);
		setBubbleTheme(ChatBubbleSettingsView.getTheme());
		setUpdateDate(AccountManager.getServerTime());
		setSendByMe(sendByMe);
		setRead(read);
		setType(type);
		setFiles(files);
	}

	public ChatMessage(String text, String type) {
		// Leaves messageId 0, userId null and status 0; only text and type are set.
		setText(text);
		setType(type);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ID:").append(messageId).append(" ");
		sb.append("isSendByme:").append(sendByMe).append(" ");
		sb.append("type:").append(type).append(" ");
		sb.append("updateDate:").append(updateDate).append(" ");
		sb.append("text:").append(text).append(" ");
		return sb.toString();
	}

	public String getBubbleTheme() {
		// A null or empty theme reads as b/default, which is also what toContentValues then
		// stores.
		if (!TextUtils.isEmpty(bubbleTheme)) {
			return bubbleTheme;
		}
		return "b/default";
	}
	
	public void setBubbleTheme(String bubbleTheme) {
		this.bubbleTheme = bubbleTheme;
	}
	
	public void setFiles(ArrayList files) {
		this.files = files;
	}

	public ArrayList getFiles() {
		return files;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	protected void assignMessageId(long id) {
		setMessageId(id);
	}

	public void readFromCursor(Cursor cursor) {
		// Each column is read in its own try so a missing or unreadable column falls back to its
		// default (id 0, empty user id, type text, status 9) without losing the others; files and
		// cacheData keep their previous values when reading fails.
		try {
			setMessageId(cursor.getLong(cursor.getColumnIndex("messageID")));
		} catch (Exception e) {
			setMessageId(0);
		}

		try {
			setUserId(cursor.getString(cursor.getColumnIndex("userID")));
		} catch (Exception e) {
			e.printStackTrace();
			setUserId("");
		}
		try {
			setRead(cursor.getInt(cursor.getColumnIndex("read")) != 0);
		} catch (Exception e) {
			setRead(false);
		}

		try {
			setUpdateDate(cursor.getLong(cursor.getColumnIndex("updateDate")));
		} catch (Exception e) {
			setUpdateDate(0);
		}

		try {
			setSendByMe(cursor.getInt(cursor.getColumnIndex("sendByme")) != 0);
		} catch (Exception e) {
			setSendByMe(false);
		}

		try {
			setText(cursor.getString(cursor.getColumnIndex("text")));
		} catch (Exception e) {
			setText("");
		}

		try {
			setBubbleTheme(cursor.getString(cursor.getColumnIndex("bubble_theme")));
		} catch (Exception e) {
			setBubbleTheme("b/default");
		}

		try {
			setType(cursor.getString(cursor.getColumnIndex("type")));
		} catch (Exception e) {
			setType("text");
		}

		try {
			setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		} catch (Exception e) {
			setStatus(9);
		}

		try {
			// Read with AppUtils.deserializeList; toContentValues stores this column with
			// AppUtils.serialize.
			files = AppUtils.deserializeList(cursor.getBlob(cursor.getColumnIndex("files")));
		} catch (Exception e) {
		}

		try {
			cacheData = cursor.getString(cursor.getColumnIndex("cacheData"));
		} catch (Exception e) {
		}

	}

	public void updateRow(SQLiteDatabase db) {
		// Updates only an existing row by messageId and never inserts, unlike saveOrInsert.
		ContentValues values = toContentValues();
		String where = "messageID=?";
		String[] args = new String[] { String.valueOf(messageId) };
		db.update("Message", values, where, args);
	}

	public void saveOrInsert(UserDatabase db) {
		ContentValues values = toContentValues();
		String where = "messageID=?";
		String[] args = new String[] { String.valueOf(messageId) };
		// Example: a new message with id -1 updates 0 rows, so it is inserted and takes the
		// returned row id, say 42; later saves then update row 42.
		long changed = db.update("Message", values, where, args);
		if (changed == 0) {
			long newrow = db.insert("Message", values);
			assignMessageId(newrow);
		}
	}

	public void save() {
		UserDatabase db = UserDatabase.getInstance();
		saveOrInsert(db);
	}

	public void putExtra(String key, Object data) {
		if (extras == null) {
			extras = new HashMap();
		}
		extras.put(key, data);
	}

	public Object getExtra(String key) {
		if (extras != null) {
			return extras.get(key);
		}
		return null;
	}

	public String getUserId() {
		return userId;
	}

	public long getMessageId() {
		return messageId;
	}

	public boolean isRead() {
		return read;
	}

	public long getUpdateDate() {
		return updateDate;
	}

	public boolean isSendByMe() {
		return sendByMe;
	}

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	/** Sets the read flag and writes it to the stored row. */
	public void updateRead(boolean read) {
		// The field is set first, so the in-memory flag changes even when no database is available
		// or the update throws; only the read column is written, and an id with no stored row
		// matches nothing.
		setRead(read);
		AppDatabase db = UserDatabase.getInstance();
		if (db != null) {
			try {
				ContentValues values = new ContentValues();
				values.put("read", read);
				db.update("Message", values, "messageID=?", new String[] { String.valueOf(getMessageId()) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setUpdateDate(long updateDate) {
		this.updateDate = updateDate;
	}

	public void setSendByMe(boolean sendByMe) {
		this.sendByMe = sendByMe;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * messageID is left out, so updates never change it and the id after an insert comes from the
	 * returned row id.
	 */
	private ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("userID", getUserId());
		values.put("read", isRead());
		values.put("sendByme", isSendByMe());
		values.put("updateDate", getUpdateDate());
		values.put("text", getText());
		values.put("bubble_theme", getBubbleTheme());
		values.put("type", getType());
		values.put("status", getStatus());
		values.put("files", AppUtils.serialize(files));
		values.put("cacheData", cacheData);
		return values;
	}

	private void parseCacheJson() {
		// Parses only once and only while cacheJson is still null; bad JSON is printed and leaves
		// cacheJson null.
		if (cacheJson == null && cacheData != null) {
			try {
				cacheJson = new JSONObject(cacheData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void putJsonValue(String key, Object value) {
		parseCacheJson();
		// If cacheData could not be parsed, a fresh object is started and the old cacheData text
		// is then replaced by it.
		if (cacheJson == null) {
			cacheJson = new JSONObject();
		}
		try {
			cacheJson.put(key, value);
			cacheData = cacheJson.toString();
		} catch (Exception e) {

		}
	}

	public Object getJsonValue(String key) {
		parseCacheJson();
		if (cacheJson != null) {
			try {
				// JSONObject.get throws for a missing key, which is caught so the method returns
				// null.
				return cacheJson.get(key);
			} catch (Exception e) {

			}
		}
		return null;
	}

	public static Cursor queryMessages(String userId, int limit) {
		Cursor cursor = null;
		AppDatabase db = UserDatabase.getInstance();
		if (db == null) {
			return null;
		}

		try {
			String selection = new StringBuilder().append("userID").append("=?").toString();

			// Newest first; a negative limit drops the LIMIT clause. The caller must close the
			// returned cursor, which is null when there is no database or the query fails.
			cursor = db.query("Message", null, selection, new String[] { userId }, null, null, "updateDate DESC",
					limit >= 0 ? String.valueOf(limit) : null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	public static int countMessages(String userId) {
		int count = 0;
		Cursor cursor = null;
		AppDatabase db = UserDatabase.getInstance();
		if (db != null) {
			try {
				String selection = new StringBuilder().append("userID").append("=?").toString();

				cursor = db.query("Message", new String[] { "count(*)" }, selection, new String[] { userId });

				if (cursor != null && cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	public static int countUnreadMessages(String userId) {
		int count = 0;
		Cursor cursor = null;
		AppDatabase db = UserDatabase.getInstance();
		if (db != null) {
			try {
				// Counts rows for the user with sendByme=0; the read column is not consulted.
				String selection = new StringBuilder().append("userID").append("=?")
						.append(" AND ").append("sendByme").append("=0").toString();

				cursor = db.query("Message", new String[] { "count(*)" }, selection, new String[] { userId });

				if (cursor != null && cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	public static ArrayList loadMessages(String userId) {
		Cursor cursor = null;
		AppDatabase db = UserDatabase.getInstance();
		if (db == null) {
			return null;
		}

		ArrayList messages = new ArrayList();
		try {
			String selection = new StringBuilder().append("userID").append("=?").toString();
			// No ORDER BY, so the list follows the database's row order; a failed query returns
			// the messages read so far, possibly none, and a missing database returns null.
			cursor = db.query("Message", null, selection, new String[] { userId }, null, null, null, null);
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				ChatMessage message = new ChatMessage(cursor);
				messages.add(message);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}

	public static long getLastUpdateDate(String userId) {
		// Falls back to the current time when the database is missing, the user has no rows or the
		// query fails.
		long time = System.currentTimeMillis();
		AppDatabase db = UserDatabase.getInstance();
		if (db != null) {
			try {
				String selection = "userID".toString() + "=?";
				Cursor cursor = db.query("Message", new String[] { "updateDate" }, selection,
						new String[] { userId });

				// Takes the first row returned; the query has no ORDER BY, so this is not
				// necessarily the latest date.
				if (cursor.moveToFirst()) {
					time = cursor.getLong(cursor.getColumnIndex("updateDate"));
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return time;
	}

	public static Cursor queryPendingMessages() {
		Cursor cursor = null;
		AppDatabase db = UserDatabase.getInstance();
		if (db != null) {
			try {
				// Selects every message with status 1, 4 or 7 across all users;
				// downloadMediaMessage sets status 4 before its request. The caller closes the
				// cursor.
				cursor = db.rawQuery("select * from Message where status in (1,4,7)", (String[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cursor;
	}
}
