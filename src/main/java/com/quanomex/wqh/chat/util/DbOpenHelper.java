package com.quanomex.wqh.chat.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The chat database: the contact list (UserDao) and the invite messages (InviteMessgeDao).
 */
public class DbOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade on an existing file; onCreate runs only when the file is first
	 * made.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "chat.db";

	private static DbOpenHelper instance;

	private Context appContext;

	private DbOpenHelper(Context appContext) {
		super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
		this.appContext = appContext;
	}

	/**
	 * One helper, and so one connection, for every DAO of an application; a new Application (as
	 * each Robolectric test makes) gets its own.
	 */
	public static synchronized DbOpenHelper getInstance(Context context) {
		// Compares by identity: a helper built for another Application object is replaced, and the
		// old one is dropped.
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new DbOpenHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// username is the key, so replace() on the same username overwrites the row.
		db.execSQL("CREATE TABLE " + UserDao.TABLE_NAME + " ("
				+ UserDao.COLUMN_NAME_ID + " TEXT PRIMARY KEY, "
				+ UserDao.COLUMN_NAME_NICK + " TEXT);");
		// AUTOINCREMENT ids grow with every insert, which is what getMessagesList relies on for
		// its newest-first order.
		db.execSQL("CREATE TABLE " + InviteMessgeDao.TABLE_NAME + " ("
				+ InviteMessgeDao.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ InviteMessgeDao.COLUMN_NAME_FROM + " TEXT, "
				+ InviteMessgeDao.COLUMN_NAME_GROUP_ID + " TEXT, "
				+ InviteMessgeDao.COLUMN_NAME_GROUP_NAME + " TEXT, "
				+ InviteMessgeDao.COLUMN_NAME_REASON + " TEXT, "
				+ InviteMessgeDao.COLUMN_NAME_STATUS + " INTEGER, "
				+ InviteMessgeDao.COLUMN_NAME_TIME + " INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
