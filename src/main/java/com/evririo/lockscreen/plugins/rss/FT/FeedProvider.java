/*
 * Stores feed items in one SQLite table and exposes them through content URIs, either the whole
 * table or one row addressed by its numeric id. onCreate builds the URI matcher from the authority
 * string resource and creates the open helper, and every later call opens the database through
 * that helper. For an id URI, where and whereArgs add an _ID test and the URI's last segment to
 * the caller's selection, so query, delete and update act on that one row. getType drives that
 * choice and throws for any URI the matcher rejects.
 */
package com.evririo.lockscreen.plugins.rss.FT;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the synced items at content://<authority>/feed and content://<authority>/feed/<id>.
 */
public class FeedProvider extends ContentProvider {

	private static final String DATABASE_NAME = "rss.db";
	/**
	 * Raising this number makes onUpgrade drop and rebuild the table, discarding every stored
	 * item.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final int FEED = 1;
	private static final int FEED_ID = 2;

	private UriMatcher mUriMatcher;
	private SQLiteOpenHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The description column name is wrapped in double quotes, which SQLite reads as an
			// identifier even where the bare word is reserved.
			db.execSQL("CREATE TABLE " + RSSItem.TABLE_NAME + " ("
					+ RSSItem._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ RSSItem.TITLE + " TEXT, "
					+ "\"" + RSSItem.DESCRIPTION + "\" TEXT, "
					+ RSSItem.CREATED_DATE + " INTEGER, "
					+ RSSItem.ORIGINAL_LINK + " TEXT, "
					+ RSSItem.IMAGE_CACHED_URL + " TEXT, "
					+ RSSItem.IMAGE_EXTERNAL_URL + " TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops all rows before recreating the table; no data is carried
			// across.
			db.execSQL("DROP TABLE IF EXISTS " + RSSItem.TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		String authority = getContext().getString(R.string.authority);
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(authority, RSSItem.TABLE_NAME, FEED);
		// The # wildcard matches only a numeric segment, so feed/abc matches neither pattern and
		// getType throws for it.
		mUriMatcher.addURI(authority, RSSItem.TABLE_NAME + "/#", FEED_ID);
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (mUriMatcher.match(uri)) {
		case FEED:
			return RSSItem.CONTENT_DIR_TYPE;
		case FEED_ID:
			return RSSItem.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String orderBy = (sortOrder == null || sortOrder.length() == 0) ? RSSItem.DEFAULT_SORT_ORDER : sortOrder;
		// The receiver's database is opened first, then where calls getType, so an unknown URI
		// throws IllegalArgumentException before the query runs.
		return mOpenHelper.getReadableDatabase().query(RSSItem.TABLE_NAME, projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, orderBy);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the directory URI accepts inserts; an id URI is refused, since AUTOINCREMENT
		// chooses the row id.
		if (mUriMatcher.match(uri) != FEED) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = mOpenHelper.getWritableDatabase().insert(RSSItem.TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure, which becomes a null result; otherwise the
		// new id is appended, so id 3 gives .../feed/3.
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().delete(RSSItem.TABLE_NAME, where(uri, selection),
				whereArgs(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().update(RSSItem.TABLE_NAME, values, where(uri, selection),
				whereArgs(uri, selectionArgs));
	}

	/**
	 * The caller's selection, narrowed to the row of a feed/<id> URI.
	 */
	private String where(Uri uri, String selection) {
		// For feed/5 with selection "title=?" the clause becomes "(title=?) AND (_id=?)"; with a
		// null selection it is just the _ID test.
		return getType(uri).equals(RSSItem.CONTENT_ITEM_TYPE)
				? DatabaseUtils.concatenateWhere(selection, RSSItem._ID + "=?") : selection;
	}

	private String[] whereArgs(Uri uri, String[] selectionArgs) {
		// The id is appended last, matching the placeholder that where adds last: for feed/5 with
		// args [x] the result is [x, 5].
		return getType(uri).equals(RSSItem.CONTENT_ITEM_TYPE)
				? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() })
				: selectionArgs;
	}
}
