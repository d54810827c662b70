/*
 * Keeps the contact list in the users table of the shared chat database, keyed by username with
 * only the nick stored beside it. saveContactList rewrites the whole table, saveContact and
 * deleteContact change a single row, and getContactList rebuilds a username-keyed map in which
 * header, nickName, sortLetters and the unread count stay unset.
 */
package com.quanomex.wqh.chat.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the contact list, so DemoHXSDKHelper can load it again after a restart.
 */
public class UserDao {
	static final String TABLE_NAME = "users";
	static final String COLUMN_NAME_ID = "username";
	static final String COLUMN_NAME_NICK = "nick";

	private DbOpenHelper dbHelper;

	public UserDao(Context context) {
		dbHelper = DbOpenHelper.getInstance(context);
	}

	/**
	 * Replaces the stored list with this one.
	 */
	public void saveContactList(List<User> contactList) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The delete and all inserts share one transaction: if any write throws,
		// setTransactionSuccessful is skipped and endTransaction rolls back, so the old list
		// stays.
		db.beginTransaction();
		try {
			db.delete(TABLE_NAME, null, null);
			for (User user : contactList) {
				// replace instead of insert, so two users with the same username leave one row,
				// the later one.
				db.replace(TABLE_NAME, null, toValues(user));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public Map<String, User> getContactList() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Map<String, User> users = new HashMap<String, User>();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			User user = new User();
			user.setUsername(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID)));
			user.setNick(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NICK)));
			users.put(user.getUsername(), user);
		}
		cursor.close();
		return users;
	}

	public void saveContact(User user) {
		// replace works as insert-or-update on the username primary key.
		dbHelper.getWritableDatabase().replace(TABLE_NAME, null, toValues(user));
	}

	public void deleteContact(String username) {
		dbHelper.getWritableDatabase().delete(TABLE_NAME, COLUMN_NAME_ID + " = ?", new String[] { username });
	}

	private ContentValues toValues(User user) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_ID, user.getUsername());
		values.put(COLUMN_NAME_NICK, user.getNick());
		return values;
	}
}
