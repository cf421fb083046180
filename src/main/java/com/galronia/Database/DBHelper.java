/*
 * Keeps a SQLite table of friends keyed by online id, with an avatar URL and a favourite flag.
 * SQLiteOpenHelper runs onCreate on first open, and onUpgrade drops and rebuilds the table, losing
 * every row, when the version given to the constructor rises. insertFriend adds or refreshes a
 * row, getIsFav and setFavorite read and write the flag by id, and getAllFriends lists the ids.
 * Each method gets its database through the helper, so construction is the only setup.
 */
package com.galronia.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Local store of the friends seen online, with a favourite flag (1 or 0) for each.
 */
public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "galronia.db";
    public static final String FRIENDS_TABLE_NAME = "friends";

    public DBHelper(Context context) {
        // Version 1; raising this number makes the next open run onUpgrade.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key allows one row per id, and the default 0 marks rows added by
        // insertFriend as not favourite.
        db.execSQL("create table friends (onlineid text primary key, avatarurl text, favorite integer not null default 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS friends");
        onCreate(db);
    }

    public ArrayList<String> getAllFriends() {
        ArrayList<String> friends = new ArrayList<String>();
        // No selection or ordering, so every stored id comes back in storage order.
        Cursor res = getReadableDatabase().query(FRIENDS_TABLE_NAME, new String[]{"onlineid"}, null, null, null, null, null);
        while (res.moveToNext()) {
            friends.add(res.getString(0));
        }
        res.close();
        return friends;
    }

    // A friend already stored keeps the favourite flag; only the avatar is brought up to date.
    public void insertFriend(String onlineId, String avatarUrl) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("avatarurl", avatarUrl);
        // update returns the number of rows changed, and 0 means the id is new. Example: the first
        // call for an id inserts it; a later call rewrites only avatarurl.
        if (db.update(FRIENDS_TABLE_NAME, contentValues, "onlineid = ?", new String[]{onlineId}) == 0) {
            contentValues.put("onlineid", onlineId);
            db.insert(FRIENDS_TABLE_NAME, null, contentValues);
        }
    }

    public int getIsFav(String onlineId) {
        int fav = 0;
        // An id with no row gives 0, the same as a stored friend that is not a favourite.
        Cursor res = getReadableDatabase().query(FRIENDS_TABLE_NAME, new String[]{"favorite"}, "onlineid = ?", new String[]{onlineId}, null, null, null);
        if (res.moveToFirst()) {
            fav = res.getInt(0);
        }
        res.close();
        return fav;
    }

    public void setFavorite(String onlineId, int fav) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("favorite", fav);
        // An id with no row changes nothing, so the flag can only be set on friends insertFriend
        // has stored.
        getWritableDatabase().update(FRIENDS_TABLE_NAME, contentValues, "onlineid = ?", new String[]{onlineId});
    }
}
