/*
 * Stores saved sign-ins in one SQLite table with a unique uid and a growing _id, so re-saving an
 * account moves it to the front. Each call opens the database, runs one query, insert or delete,
 * and closes it again in a finally block, so calls don't depend on each other's order.
 * DHSigninInfo carries a row out of find.
 */
package com.dh.platform.channel.esoul.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dh.platform.channel.esoul.entities.DHSigninInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved sign-ins, one row per account id, in SQLite. Each call opens and closes the database,
 * so a helper holds nothing but its context.
 */
public class DHSigninDBHelper extends SQLiteOpenHelper {
    private static final String TABLE = "signin";

    private DHSigninDBHelper(Context context) {
        // Uses the application context so a helper never keeps an activity alive. The database
        // file is created at version 1, and onCreate runs only when that file does not exist yet.
        super(context.getApplicationContext(), "dh_signin.db", null, 1);
    }

    public static DHSigninDBHelper getInstance(Context context) {
        return new DHSigninDBHelper(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id only grows, so ordering by it gives the newest saved account first.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " uid TEXT UNIQUE, uname TEXT, token TEXT, accountview TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The saved accounts, newest first. */
    public List<DHSigninInfo> find(Context context) {
        List<DHSigninInfo> infos = new ArrayList<DHSigninInfo>();
        SQLiteDatabase db = getReadableDatabase();
        // The column order here fixes the getString indices 0 to 3 below; reordering one without
        // the other swaps fields.
        Cursor c = db.query(TABLE, new String[]{"uid", "uname", "token", "accountview"},
                null, null, null, null, "_id DESC");
        try {
            while (c.moveToNext()) {
                DHSigninInfo info = new DHSigninInfo();
                info.setUid(c.getString(0));
                info.setUname(c.getString(1));
                info.setToken(c.getString(2));
                info.setAccountview(c.getString(3));
                infos.add(info);
            }
        } finally {
            // The cursor is closed before the database that produced it, even when reading a row
            // throws.
            c.close();
            db.close();
        }
        return infos;
    }

    /** Saves the account as the newest one, in place of a saved row of the same uid. */
    public void add(Context context, String uid, String uname, String token, String accountview) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("uname", uname);
        values.put("token", token);
        values.put("accountview", accountview);
        SQLiteDatabase db = getWritableDatabase();
        try {
            // On a uid clash SQLite deletes the old row and inserts a new one with a larger _id.
            // Example: with a at _id 1 and b at _id 2, adding a again gives a _id 3, so find
            // returns a then b.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }

    /** True when a saved account of that uid was deleted. */
    public boolean delete(Context context, String uid) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // The count is at most 1, because uid is UNIQUE.
            return db.delete(TABLE, "uid = ?", new String[]{uid}) > 0;
        } finally {
            db.close();
        }
    }

    /**
     * Returns true whenever the delete does not throw, including when the table was already empty.
     */
    public boolean deleteAll(Context context) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(TABLE, null, null);
            return true;
        } finally {
            db.close();
        }
    }
}
