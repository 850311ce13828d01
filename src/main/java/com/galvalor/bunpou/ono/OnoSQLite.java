/*
 * Opens the onomato database and lays out its single ono table, whose column names OnoBDD uses for
 * every query and write. Creating or upgrading the file sets mForceUpdate, which OnoBDD.open reads
 * to start a full download and then resets.
 */
package com.galvalor.bunpou.ono;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OnoSQLite extends SQLiteOpenHelper {
	
    public static final String TABLE_ONO = "ono";
    public static final String COL_IDONO = "colidono";
    public static final String COL_KEY = "colkey";
    public static final String COL_TRAD = "coltrad";
    public static final String COL_USE = "coluse";
    public static final String COL_EXAMPLE = "colexample";
    public static final String COL_EXAMPLE_HIRAGANA = "colexamplehiragana";
    public static final String COL_LANG = "collang";
    public static final String COL_DELETE = "coldelete";

    /**
     * Raising this runs onUpgrade on the next open, which drops every local row.
     */
    public static final int VERSION_BDD = 19;
        public static final String NOM_BDD = "onomato.db";

        /**
         * Set only inside onCreate or onUpgrade, which the helper runs during the first
         * getReadableDatabase or getWritableDatabase call, so it is read after that call.
         */
        public boolean mForceUpdate = false;

        public OnoSQLite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
                super(context, name, factory, version);

        }

        @Override
        public void onCreate(SQLiteDatabase db){
                // NOT NULL on key, trad, use and both example columns makes a replace with any of
                // them null fail; lang defaults to EN and the delete flag to 0.
                db.execSQL("CREATE TABLE if not exists " + TABLE_ONO + " (" + COL_IDONO + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_KEY + " VARCHAR NOT NULL, " + COL_TRAD + " VARCHAR NOT NULL, " + COL_USE + " TEXT NOT NULL, " + COL_EXAMPLE + " TEXT NOT NULL, " + COL_EXAMPLE_HIRAGANA + " TEXT NOT NULL, " + COL_LANG + " VARCHAR NOT NULL DEFAULT 'EN', " + COL_DELETE + " INTEGER DEFAULT '0'" + ")");

                mForceUpdate = true;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
                db.execSQL("DROP TABLE " + TABLE_ONO);
                db.execSQL("CREATE TABLE if not exists " + TABLE_ONO + " (" + COL_IDONO + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_KEY + " VARCHAR NOT NULL, " + COL_TRAD + " VARCHAR NOT NULL, " + COL_USE + " TEXT NOT NULL, " + COL_EXAMPLE + " TEXT NOT NULL, " + COL_EXAMPLE_HIRAGANA + " TEXT NOT NULL, " + COL_LANG + " VARCHAR NOT NULL DEFAULT 'EN', " + COL_DELETE + " INTEGER DEFAULT '0'" + ")");

                mForceUpdate = true;
        }
}
