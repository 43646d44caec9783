/*
 * Maps three external audio URIs to tables in one in-memory database.
 */
package com.motorola.fmrecording;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric does not have in a
 * form that takes audio/adts. It keeps audio rows, playlists and playlist members in an in-memory
 * SQLite database, with only the inserts and queries that FMRecordingService makes.
 */
public class MediaProviderStub extends ContentProvider {
    private static final int AUDIO = 1;
    private static final int PLAYLISTS = 2;
    private static final int MEMBERS = 3;
    private static final String[] TABLES = { null, "audio", "playlists", "members" };

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mMatcher.addURI("media", "external/audio/media", AUDIO);
        mMatcher.addURI("media", "external/audio/playlists", PLAYLISTS);
        mMatcher.addURI("media", "external/audio/playlists/#/members", MEMBERS);
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, is_music, title, _data,"
                + " date_added, date_modified, mime_type, artist, album)");
        mDb.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name)");
        mDb.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = mMatcher.match(uri);
        ContentValues row = new ContentValues(values);
        if (match == MEMBERS) {
            row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        }
        long id = mDb.insert(TABLES[match], null, row);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = mMatcher.match(uri);
        if (match == MEMBERS) {
            selection = DatabaseUtils.concatenateWhere(selection, "playlist_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getPathSegments().get(3) });
        }
        return mDb.query(TABLES[match], projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public void shutdown() {
        mDb.close();
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas Android's media provider returns a MIME type for its URIs.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0, unlike the media provider, which updates matching rows;
        // delete below does the same.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
