/*
 * Opens the SQLite file glshare.db at schema version 1 and creates its only table, glshare, whose
 * rows hold a key blob under an autoincrement id.
 */
package com.solsatra.android.GAND.GloftGATP;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The database behind KeyProvider: one table, glshare, holding the key bytes. */
final class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context) {
        super(context, "glshare.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE glshare (_id INTEGER PRIMARY KEY AUTOINCREMENT, key BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and rebuilds it empty, so every stored key is lost.
        db.execSQL("DROP TABLE IF EXISTS glshare");
        onCreate(db);
    }
}
