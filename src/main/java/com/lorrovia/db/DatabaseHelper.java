/*
 * Keeps favourite channels and movies in a local SQLite database, one table for each kind, each
 * keyed by the item id as text. Callers insert rows through addFavourite with ContentValues they
 * build themselves, test membership with the two ById lookups, delete by id, and read a whole
 * table back into a fresh list of ItemChannel or ItemVideo. Every method opens the database on
 * demand through the helper, so the tables come from onCreate on first use and no call order is
 * needed.
 */
package com.lorrovia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorrovia.item.ItemChannel;
import com.lorrovia.item.ItemVideo;

import java.util.ArrayList;

/**
 * The favourites: table "channel" for channels and table "video" for movies, each keyed by the
 * API's id.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "favourites.db";
    /**
     * The helper compares this number with the one stored in the database file, and a higher value
     * makes it call onUpgrade on the next open.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the channel table has a stream_url column, so a video favourite has nowhere to keep
        // a URL.
        db.execSQL("CREATE TABLE channel (id TEXT PRIMARY KEY, title TEXT, image TEXT, category TEXT, stream_url TEXT)");
        db.execSQL("CREATE TABLE video (id TEXT PRIMARY KEY, title TEXT, image TEXT, category TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The keys in values must match the column names in onCreate. Because id is the primary key,
     * adding an id that is already stored makes insert fail, which it reports by returning -1
     * rather than throwing, so the first row stays unchanged.
     */
    public void addFavourite(String table, ContentValues values, String nullColumnHack) {
        getWritableDatabase().insert(table, nullColumnHack, values);
    }

    public ArrayList<ItemChannel> getChannelFavorite() {
        ArrayList<ItemChannel> list = new ArrayList<>();
        // With no selection or ORDER BY, every row comes back in the order SQLite yields it. The
        // try-with-resources closes the cursor even when getColumnIndexOrThrow throws for a
        // missing column.
        try (Cursor cursor = getReadableDatabase().query("channel", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ItemChannel item = new ItemChannel();
                item.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                item.setChannelName(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                item.setImage(cursor.getString(cursor.getColumnIndexOrThrow("image")));
                item.setChannelCategory(cursor.getString(cursor.getColumnIndexOrThrow("category")));
                item.setChannelUrl(cursor.getString(cursor.getColumnIndexOrThrow("stream_url")));
                list.add(item);
            }
        }
        return list;
    }

    public boolean getChannelFavouriteById(String id) {
        // True when at least one row has the id, so a second insert of the same id changes nothing
        // here.
        return hasFavourite("channel", id);
    }

    public void removeChannelFavouriteById(String id) {
        // The id is bound as a parameter, so quotes in it need no escaping, and an id that is not
        // stored deletes nothing without an error.
        getWritableDatabase().delete("channel", "id=?", new String[]{id});
    }

    public ArrayList<ItemVideo> getVideoFavorite() {
        ArrayList<ItemVideo> list = new ArrayList<>();
        // Only id, title, thumbnail and category are set, so each video read back has isStream
        // false and no stream list.
        try (Cursor cursor = getReadableDatabase().query("video", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ItemVideo item = new ItemVideo();
                item.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                item.setVideoTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                item.setVideoThumbnailB(cursor.getString(cursor.getColumnIndexOrThrow("image")));
                item.setVideoCategory(cursor.getString(cursor.getColumnIndexOrThrow("category")));
                list.add(item);
            }
        }
        return list;
    }

    public boolean getVideoFavouriteById(String id) {
        return hasFavourite("video", id);
    }

    private boolean hasFavourite(String table, String id) {
        try (Cursor cursor = getReadableDatabase().query(table, null, "id=?", new String[]{id}, null, null, null)) {
            // Only the row count is used. The cursor is closed on return through the
            // try-with-resources.
            return cursor.getCount() > 0;
        }
    }

    public void removeVideoFavouriteById(String id) {
        getWritableDatabase().delete("video", "id=?", new String[]{id});
    }
}
