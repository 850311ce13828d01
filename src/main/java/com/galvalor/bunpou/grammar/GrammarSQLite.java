/*
 * Creates the local grammar table and marks when its contents must be fetched again.
 * GrammarBDD.open calls getReadableDatabase, which runs onCreate or onUpgrade when needed, then
 * reads mForceUpdate to decide whether to start a forced sync.
 */
package com.galvalor.bunpou.grammar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GrammarSQLite extends SQLiteOpenHelper {

	/**
	 * Set only by onCreate and onUpgrade; it lives on this helper instance, and GrammarBDD resets
	 * it after starting the sync.
	 */
	public boolean mForceUpdate = false;
	
	/* Database */
	public static final String NOM_BDD = "grammar.db";
	/**
	 * Raising this number makes the next open run onUpgrade, which empties the table and forces a
	 * full download.
	 */
	public static final int VERSION_BDD = 18;
	
	/* Table */
	public static final String TABLE_GRAMMAR = "grammar";
	public static final String COL_IDGRAMMAR = "colidgrammar";
	public static final String COL_KEY = "colkey";
	public static final String COL_CONSTRUCTION = "colconstruction";
	public static final String COL_USE = "coluse";
	public static final String COL_EXAMPLE = "colexample";
	public static final String COL_EXAMPLE_HIRAGANA = "colexamplehiragana";
	public static final String COL_LANG = "collang";
	public static final String COL_DELETE = "coldelete";

	
	/**
	 * The delete column holds '0' for entries still in use; GrammarBDD lists only rows with that
	 * value.
	 */
	private static final String CREATE_BDD_TABLE = "CREATE TABLE if not exists "+ TABLE_GRAMMAR +" " +
	"("+COL_IDGRAMMAR+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
	COL_KEY+" VARCHAR NOT NULL, "+
	COL_CONSTRUCTION+" VARCHAR NOT NULL, "+
	COL_USE+" TEXT NOT NULL, "+
	COL_EXAMPLE+" TEXT NOT NULL, "+
	COL_EXAMPLE_HIRAGANA+" TEXT NOT NULL, "+
	COL_LANG+" VARCHAR NOT NULL DEFAULT 'EN', "+
	COL_DELETE+" INTEGER DEFAULT '0'"+
	")";
	
	public GrammarSQLite(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(CREATE_BDD_TABLE);
		mForceUpdate = true;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Every stored row is discarded whatever the old and new versions are; the forced sync
		// refills the table from the server.
		db.execSQL("DROP TABLE " + TABLE_GRAMMAR);
		db.execSQL(CREATE_BDD_TABLE);
		mForceUpdate = true;
	}

}
