/*
 * Wraps SQLiteOpenHelper so that a subclass only names the database, gives its version and
 * implements creation and upgrade; the inner helper forwards the open helper's callbacks to those
 * methods.
 */
package com.dalmetec.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class Database {
	protected abstract void onCreate(SQLiteDatabase db);
	protected abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public abstract String getName();
	public abstract int getVersion();
	
 	private SQLiteOpenHelper helper;
	public Database(Context context) {
		// The helper's constructor calls getName and getVersion while this base constructor is
		// still running, before subclass fields are set, so those methods must not rely on
		// subclass instance fields.
		this.helper = new DBHelper(context);
	}
	public final void close() {
		if (this.helper != null) this.helper.close();
	}
	/**
	 * The first call opens the database and, when the file is new or its version differs, runs
	 * onCreate or onUpgrade.
	 */
	protected final SQLiteDatabase getDB() { return this.helper.getWritableDatabase(); }
	
	private final class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context) {
			super(context, Database.this.getName(), null, Database.this.getVersion());
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			Database.this.onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Database.this.onUpgrade(db, oldVersion, newVersion);
		}
	};
}
