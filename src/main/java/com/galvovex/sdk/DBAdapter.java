/*
 * Wraps a SQLite file that holds pending SDK events in one table whose columns all have text type
 * and are taken from COLUMNS. open() must run before getAllContacts or deleteContact, because db
 * stays null until it does.
 */
package com.galvovex.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SDK 保存事件的 SQLite 表
 */
public class DBAdapter {
	public static final String DATABASE_NAME = "galvovex_events.db";
	public static final String DATABASE_TABLE = "events";
	private static final String[] COLUMNS = {"urlsign", "uid", "v", "mainVersion", "cname", "aid", "bid", "rt",
			"rule_view", "param_view", "row", "rtype", "etime", "rule", "attrs", "separator", "debug"};

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DBAdapter(Context context) {
		helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Builds, for example, "create table events (_id integer primary key
				// autoincrement, urlsign text, uid text, ..., debug text)"; _id is the key that
				// deleteContact matches.
				StringBuilder sql = new StringBuilder("create table " + DATABASE_TABLE + " (_id integer primary key autoincrement");
				for (String column : COLUMNS) {
					sql.append(", ").append(column).append(" text");
				}
				db.execSQL(sql.append(")").toString());
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public DBAdapter open() {
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	/** 全部事件记录 */
	public Cursor getAllContacts() {
		return db.query(DATABASE_TABLE, null, null, null, null, null, null);
	}

	public boolean deleteContact(long rowId) {
		// Gives true only when a row with that _id existed and was removed; an id that was already
		// deleted gives false.
		return db.delete(DATABASE_TABLE, "_id=?", new String[]{String.valueOf(rowId)}) > 0;
	}
}
