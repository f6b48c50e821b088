/*
 * Keeps a one-column SQLite table of the cms ids of articles already read. open fetches a writable
 * database through the helper. getVisited and setVisited use that db field, which is null before
 * open and after close, so calls must come between the two.
 */
package com.lorsavia.android.EasyEats.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The cms ids of the articles already read, in visited.db. Open before use and close after.
 */
public class VisitedDatabase {

    private static final String DATABASE_NAME = "visited.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "visited";
    private static final String KEY_CMS_ID = "cms_id";

    private final Helper helper;
    private SQLiteDatabase db;

    public VisitedDatabase(Context context) {
        // The application context is used, so the helper keeps no screen alive.
        helper = new Helper(context.getApplicationContext());
    }

    public void open() throws SQLException {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
        db = null;
    }

    /**
     * A cursor on the row of cmsId (column 0 is the id), or an empty one when it was never
     * visited; null for a null id.
     */
    public Cursor getVisited(String cmsId) {
        if (cmsId == null) {
            return null;
        }
        Cursor c = db.query(TABLE, new String[] { KEY_CMS_ID }, KEY_CMS_ID + " = ?",
                new String[] { cmsId }, null, null, null);
        // The cursor is left on its first row if there is one. The caller reads column 0 or checks
        // the count, and must close it.
        c.moveToFirst();
        return c;
    }

    /** Records cmsId as visited; an id already there stays as it is. */
    public void setVisited(String cmsId) {
        if (cmsId != null) {
            ContentValues values = new ContentValues();
            values.put(KEY_CMS_ID, cmsId);
            // cms_id is the primary key, so CONFLICT_IGNORE skips a duplicate instead of failing.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_CMS_ID + " TEXT PRIMARY KEY)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops every recorded visit and starts with an empty table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
