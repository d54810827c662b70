/*
 * Keeps invite rows in the new_friends_msgs table through the shared DbOpenHelper. saveMessage
 * inserts one row, updateMessage rewrites columns of one row by id, getMessagesList reads every
 * row back into InviteMessage objects, and deleteMessage removes rows by sender.
 * DbOpenHelper.onCreate builds the table from these same column constants, so renaming one here
 * also renames the created column.
 */
package com.quanomex.wqh.chat.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanomex.wqh.chat.util.InviteMessage.InviteMesageStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores friend invites and group applications. The status is stored as the ordinal of
 * InviteMesageStatus under the column "status", the key callers put in updateMessage's values.
 */
public class InviteMessgeDao {
	static final String TABLE_NAME = "new_friends_msgs";
	static final String COLUMN_NAME_ID = "id";
	static final String COLUMN_NAME_FROM = "username";
	static final String COLUMN_NAME_GROUP_ID = "groupid";
	static final String COLUMN_NAME_GROUP_NAME = "groupname";
	static final String COLUMN_NAME_REASON = "reason";
	static final String COLUMN_NAME_STATUS = "status";
	static final String COLUMN_NAME_TIME = "time";

	private DbOpenHelper dbHelper;

	public InviteMessgeDao(Context context) {
		dbHelper = DbOpenHelper.getInstance(context);
	}

	public void saveMessage(InviteMessage message) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_FROM, message.getFrom());
		values.put(COLUMN_NAME_GROUP_ID, message.getGroupId());
		values.put(COLUMN_NAME_GROUP_NAME, message.getGroupName());
		values.put(COLUMN_NAME_REASON, message.getReason());
		values.put(COLUMN_NAME_TIME, message.getTime());
		// getStatus must not be null, or ordinal() throws; the id column is left out, so SQLite
		// gives the row the next autoincrement value.
		values.put(COLUMN_NAME_STATUS, message.getStatus().ordinal());
		dbHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	/**
	 * The keys in values are column names, e.g. put("status", AGREED.ordinal()); if msgId matches
	 * no row, nothing changes.
	 */
	public void updateMessage(int msgId, ContentValues values) {
		dbHelper.getWritableDatabase().update(TABLE_NAME, values, COLUMN_NAME_ID + " = ?",
				new String[] { String.valueOf(msgId) });
	}

	/**
	 * All stored messages, newest first; a friend invite has a null group id.
	 */
	public List<InviteMessage> getMessagesList() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<InviteMessage> msgs = new ArrayList<InviteMessage>();
		// The id is autoincrement, so ordering by it descending puts a message saved later above
		// one saved earlier.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, COLUMN_NAME_ID + " DESC");
		while (cursor.moveToNext()) {
			InviteMessage msg = new InviteMessage();
			msg.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID)));
			msg.setFrom(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FROM)));
			msg.setGroupId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_GROUP_ID)));
			msg.setGroupName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_GROUP_NAME)));
			msg.setReason(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_REASON)));
			msg.setTime(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_TIME)));
			// A stored status outside 0..5 makes values()[...] throw
			// ArrayIndexOutOfBoundsException.
			msg.setStatus(InviteMesageStatus.values()[cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_STATUS))]);
			msgs.add(msg);
		}
		cursor.close();
		return msgs;
	}

	public void deleteMessage(String from) {
		// Only the username column is matched, so every row from this sender goes, friend invites
		// and group applications alike.
		dbHelper.getWritableDatabase().delete(TABLE_NAME, COLUMN_NAME_FROM + " = ?", new String[] { from });
	}
}
