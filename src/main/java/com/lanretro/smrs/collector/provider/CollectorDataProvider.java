/*
 * Holds the collector's SQLite database with its three tables. Each provider call is mapped onto
 * the table named by the URI's last path segment, with no URI matching, so the segment is passed
 * straight to SQLite as the table name. The helper opens the database lazily on first use.
 */
package com.lanretro.smrs.collector.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The collector's database. The table of a call is the last path segment of its URI:
 * runtime_info, package_info or string_index.
 */
public class CollectorDataProvider extends ContentProvider {

    public static final String AUTHORITY = "com.lanretro.smrs.collector.provider";
    public static final Uri STRING_INDEX_URI = Uri.parse("content://" + AUTHORITY + "/string_index");

    private static final String DATABASE_NAME = "smrs_collector.db";
    /**
     * This is version 1 and onUpgrade is empty, so raising the version would run onUpgrade and
     * change no tables.
     */
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE runtime_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, data BLOB)");
            db.execSQL("CREATE TABLE package_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, data BLOB)");
            // string_index has no primary key or unique constraint, so the same name can be stored
            // more than once.
            db.execSQL("CREATE TABLE string_index (name TEXT, idx INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // No group-by or having clause is passed; the selection and sort order go to SQLite
        // unchanged.
        return mOpenHelper.getReadableDatabase().query(uri.getLastPathSegment(), projection,
                selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mOpenHelper.getWritableDatabase().insert(uri.getLastPathSegment(), null, values);
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert gives a URI ending in -1
        // rather than null.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().delete(uri.getLastPathSegment(), selection,
                selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().update(uri.getLastPathSegment(), values,
                selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    public void vacuum() {
        // VACUUM rebuilds the database file, returning the space freed by deleted rows to the file
        // system.
        mOpenHelper.getWritableDatabase().execSQL("VACUUM");
    }

    /**
     * The length of the database file in bytes.
     */
    public static long getDatabaseSize(Context context) {
        // Works without opening the database; File.length gives 0 when the file does not exist
        // yet.
        return context.getDatabasePath(DATABASE_NAME).length();
    }
}
