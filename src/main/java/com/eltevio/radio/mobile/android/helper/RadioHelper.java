/*
 * Stores stations in a single SQLite table keyed by station number, through one shared instance.
 * Each method is synchronized on that instance, opens a fresh SQLiteOpenHelper and closes it
 * before returning, so a load and a save never interleave. Loading returns rows ordered by
 * position; saving replaces every row inside one transaction.
 */
package com.eltevio.radio.mobile.android.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eltevio.radio.mobile.android.model.Radio;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the radios in the app's SQLite database. Each call opens the database and closes it.
 */
public class RadioHelper {

    /**
     * The synchronization holds only if all callers use this shared instance.
     */
    public static final RadioHelper instance = new RadioHelper();

    private static final String DATABASE_NAME = "radios.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_RADIO = "radio";
    /**
     * The load reads cursor columns by index, so this order must match the getInt and getString
     * indices there.
     */
    private static final String[] COLUMNS = {"number", "name", "stream_url", "logo", "position", "favorite"};

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs on the first open of the database.
            db.execSQL("CREATE TABLE " + TABLE_RADIO + " (number INTEGER PRIMARY KEY, name TEXT, "
                    + "stream_url TEXT, logo TEXT, position INTEGER, favorite INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Returns a new list of every radio, in position order.
     */
    public synchronized List<Radio> loadAllRadiosFromDb(Context ctx) {
        List<Radio> radios = new ArrayList<>();
        DatabaseHelper helper = new DatabaseHelper(ctx);
        // Sorted by position; rows with equal positions come back in no defined order.
        Cursor cursor = helper.getReadableDatabase().query(TABLE_RADIO, COLUMNS, null, null, null, null, "position");
        while (cursor.moveToNext()) {
            radios.add(new Radio(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getInt(4), cursor.getInt(5) == 1));
        }
        cursor.close();
        helper.close();
        return radios;
    }

    /**
     * Replaces the stored radios with these ones.
     */
    public synchronized void updateRadiosInDb(Context ctx, List<Radio> radios) {
        DatabaseHelper helper = new DatabaseHelper(ctx);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete is inside the transaction, so a failure rolls back and the old rows
            // survive.
            db.delete(TABLE_RADIO, null, null);
            for (Radio radio : radios) {
                ContentValues values = new ContentValues();
                values.put("number", radio.getNumber());
                values.put("name", radio.getName());
                values.put("stream_url", radio.getStreamUrl());
                values.put("logo", radio.getLogo());
                values.put("position", radio.getPosition());
                values.put("favorite", radio.isFavorite() ? 1 : 0);
                // REPLACE means that when the list holds the same number twice, the last entry
                // wins.
                db.insertWithOnConflict(TABLE_RADIO, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Without this mark, endTransaction rolls back every change above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            helper.close();
        }
    }
}
