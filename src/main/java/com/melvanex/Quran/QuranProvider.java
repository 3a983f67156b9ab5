/*
 * Serves Quran chapters, parts, portions, verses, intro text, index terms and bookmarks through a
 * content provider backed by a SQLite database that is built from bundled SQL asset scripts.
 * onCreate opens the main database through DatabaseHelper, which populates or rebuilds it, and
 * opens a second bookmark database; both are exposed through static getters. query maps each URI
 * pattern to a table or join, then adds the id from the path to the caller's selection. Only
 * bookmarks can be inserted or deleted, and those changes notify observers of the URI passed in;
 * update changes nothing.
 */
package com.melvanex.Quran;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.melvanex.Quran.backup.BookmarkBaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

public class QuranProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.melvanex.arabic.quranprovider");
	public static final Uri CHAPTERS_URI = Uri.parse("content://com.melvanex.arabic.quranprovider/chapters");
	public static final Uri PARTS_URI = Uri.parse("content://com.melvanex.arabic.quranprovider/parts");
	public static final Uri PORTIONS_URI = Uri.parse("content://com.melvanex.arabic.quranprovider/portions");
	public static final Uri VERSES_URI = Uri.parse("content://com.melvanex.arabic.quranprovider/verses");
	public static final Uri VERSES_SEARCH_URI = Uri.parse("content://com.melvanex.arabic.quranprovider/verses/search");
	public static final Uri INTRO_URI = Uri.parse("content://com.melvanex.arabic.quranprovider/intro");
	public static final Uri INTRO_TEXT_URI = Uri.parse("content://com.melvanex.arabic.quranprovider/intro/text");
	public static final Uri INDEX_URI = Uri.parse("content://com.melvanex.arabic.quranprovider/index");
	public static final Uri BOOKMARKS_URI = Uri.parse("content://com.melvanex.arabic.quranprovider/bookmarks");
	
	/**
	 * Must match the authority in the URIs above, because uriMatcher registers every pattern under
	 * it.
	 */
	public static final String AUTHORITY = "com.melvanex.arabic.quranprovider";
	public static final String DATABASE_NAME = "quran.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
	 * the content tables and rebuilds them from the assets.
	 */
	public static final int DATABASE_VERSION = 19;
	/**
	 * Both are set in onCreate, so the static getters return null until the provider has been
	 * created.
	 */
	private static SQLiteDatabase mainDb;
	private static SQLiteDatabase bookmarkDb;
	/**
	 * Codes returned by uriMatcher. The match switches in query, getType, delete and insert depend
	 * on each value being distinct.
	 */
	public static final int URI_CHAPTERS = 1;
	public static final int URI_CHAPTER = 2;
	public static final int URI_VERSES = 3;
	public static final int URI_VERSE = 4;
	public static final int URI_VERSEID = 5;
	public static final int URI_INTROS = 6;
	public static final int URI_INTRO = 7;
	public static final int URI_INTRO_TEXT = 8;
	public static final int URI_INDEX = 9;
	public static final int URI_BOOKMARKS = 10;
	public static final int URI_BOOKMARK = 11;
	public static final int URI_PARTS = 12;
	public static final int URI_PART = 13;
	public static final int URI_PORTIONS = 14;
	public static final int URI_PORTION = 15;

	public static final String CONTENT_CHAPTER_TYPE = "vnd.android.cursor.item/vnd.melvanex.quran.chapter";
	public static final String CONTENT_PART_TYPE = "vnd.android.cursor.item/vnd.melvanex.quran.part";
	public static final String CONTENT_PORTION_TYPE = "vnd.android.cursor.item/vnd.melvanex.quran.portion";
	public static final String CONTENT_VERSE_TYPE = "vnd.android.cursor.item/vnd.melvanex.quran.verse";
	public static final String CONTENT_INTRO_TYPE = "vnd.android.cursor.item/vnd.melvanex.quran.intro";
	public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI(AUTHORITY, "chapters", URI_CHAPTERS);
		uriMatcher.addURI(AUTHORITY, "chapters/#", URI_CHAPTER);
		uriMatcher.addURI(AUTHORITY, "parts", URI_PARTS);
		uriMatcher.addURI(AUTHORITY, "parts/#", URI_PART);
		uriMatcher.addURI(AUTHORITY, "portions", URI_PORTIONS);
		uriMatcher.addURI(AUTHORITY, "portions/#", URI_PORTION);
		uriMatcher.addURI(AUTHORITY, "verses", URI_VERSES);
		// "verses/#/#" carries a chapter number and a verse number, while "verses/#" carries a
		// verse row id. A path such as verses/search fits neither pattern, so query treats it as
		// unmatched.
		uriMatcher.addURI(AUTHORITY, "verses/#/#", URI_VERSE);
		uriMatcher.addURI(AUTHORITY, "verses/#", URI_VERSEID);
		uriMatcher.addURI(AUTHORITY, "intro", URI_INTROS);
		uriMatcher.addURI(AUTHORITY, "intro/#", URI_INTRO);
		// The id is the third path segment, which is why query reads it with get(2).
		uriMatcher.addURI(AUTHORITY, "intro/text/#", URI_INTRO_TEXT);
		uriMatcher.addURI(AUTHORITY, "index", URI_INDEX);
		uriMatcher.addURI(AUTHORITY, "bookmarks", URI_BOOKMARKS);
		uriMatcher.addURI(AUTHORITY, "bookmarks/#", URI_BOOKMARK);
	}

	static class DatabaseHelper extends SQLiteOpenHelper {
		private final Context myContext;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.myContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d("Quran", "Populating db");
			String sql = "";
			// The scripts run in this order, so the second can rely on tables made by the first.
			String[] sqlFiles = new String[]{"quran.sql", "quran.2.sql"};		
			for (String sqlFile : sqlFiles) {
				InputStream in;
				try {
					in = myContext.getAssets().open(sqlFile);
					final StringWriter w = new StringWriter();
					final Reader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					// Reads the whole asset as UTF-8 in 1024-character chunks.
					char[] buffer = new char[1024];
					int n;
					while ((n = r.read(buffer)) != -1) {
						w.write(buffer, 0, n);
					}
					in.close();
					sql = w.toString();
				} catch (IOException e) {
					Utils.OutputException(e);
				}
				// Splitting on ";\n" means each statement in the scripts must end with a semicolon
				// right before a line break. A semicolon followed by other whitespace would not
				// split.
				String[] statements = sql.split(";\n");
				for (String _sql : statements) {
					// Skips blank fragments, such as the empty text after the final ";\n".
					if (_sql.trim().length() > 0) {
						try {
							db.execSQL(_sql);
						} catch (Exception e) {
							Log.w("Quran", "Fail at '" + _sql + "'");
							Utils.OutputException(e);
							// Stops the remaining statements of this file only; the outer loop
							// still runs the next script.
							break;
						}
					}
				}
			}
			Log.d("Quran", "Populated db");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("Quran", "Upgrading db");
			db.execSQL("DROP TABLE IF EXISTS chapters");
			db.execSQL("DROP TABLE IF EXISTS verses");
			db.execSQL("DROP TABLE IF EXISTS terms");
			db.execSQL("DROP TABLE IF EXISTS intro");
			db.execSQL("DROP TABLE IF EXISTS intro_text");
			if (oldVersion < 18) {
				db.execSQL("ALTER TABLE bookmarks ADD COLUMN title TEXT");
				db.execSQL("ALTER TABLE bookmarks ADD COLUMN note TEXT");
			}
			db.execSQL("DROP TABLE IF EXISTS parts");
			db.execSQL("DROP TABLE IF EXISTS portions");
			
			onCreate(db);
			Log.d("Quran", "Upgraded db");
		}
	}

	private DatabaseHelper dbHelper;
	
	@Override
	public boolean onCreate() {
		// Opening both databases here makes any population or upgrade happen when the provider
		// starts, not on the first query.
		dbHelper = new DatabaseHelper(getContext());
		mainDb = dbHelper.getWritableDatabase();
		bookmarkDb = new BookmarkBaseHelper(getContext()).getWritableDatabase();
		return true;
	}
	
	public static SQLiteDatabase getMainDb() {
		return mainDb;
	}
	
	public static SQLiteDatabase getBookmarkDb() {
		return bookmarkDb;
	}

	/**
	 * Calling getWritableDatabase is enough to run onCreate or onUpgrade if the database is
	 * missing or out of date.
	 */
	public void populate() {
		dbHelper.getWritableDatabase();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db;
		String table = "";
		Cursor c = null;
		switch (uriMatcher.match(uri)) {
			case UriMatcher.NO_MATCH:
				// Unmatched URIs only make sure the database exists
				dbHelper.getWritableDatabase();
				return c;
			case URI_CHAPTERS:
			case URI_CHAPTER:
				table = "chapters";
				break;
			case URI_PARTS:
			case URI_PART:
				table = "parts";
				break;
			case URI_PORTIONS:
			case URI_PORTION:
				table = "portions";
				break;
			case URI_VERSES:
			case URI_VERSE:
			case URI_VERSEID:
				// The caller's projection is replaced. The left join keeps verses with no
				// bookmark, giving null bookmark_id, title and note, and it returns a verse once
				// for each bookmark on it.
				projection = new String[]{"verses.*, bookmarks._id as bookmark_id, bookmarks.title, bookmarks.note"};
				table = "verses LEFT JOIN bookmarks ON bookmarks.verseid = verses._id";
				break;
			case URI_INTROS:
			case URI_INTRO:
				table = "intro";
				break;
			case URI_INTRO_TEXT:
				table = "intro_text";
				break;
			case URI_INDEX:
				table = "terms";
				break;
			case URI_BOOKMARKS:
			case URI_BOOKMARK:
				// Inner join, so a bookmark whose verseid matches no verse is left out.
				projection = new String[]{"bookmarks.*, verses.text as text"};
				table = "bookmarks JOIN verses ON bookmarks.verseid = verses._id";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String sqlWhere = "";
		// Appends the id from the path. The caller's selection is wrapped in parentheses so an OR
		// inside it cannot escape the AND: "a=1 OR b=2" with chapters/5 becomes "(a=1 OR b=2) AND
		// _id = 5". A bookmark's _id is qualified, as verses in the join has its own.
		switch (uriMatcher.match(uri)) {
			case URI_CHAPTER:
			case URI_INTRO:
			case URI_BOOKMARK:
			case URI_PART:
			case URI_PORTION:
				sqlWhere = (TextUtils.isEmpty(selection) ? "" : "(" + selection + ") AND ")
						+ (uriMatcher.match(uri) == URI_BOOKMARK ? "bookmarks._id = " : "_id = ") + uri.getPathSegments().get(1);
				selection = sqlWhere;
				break;
			case URI_VERSE:
				// For example, verses/2/255 with no selection gives "verses.chapter = 2 AND
				// verses.verse = 255".
				sqlWhere = (TextUtils.isEmpty(selection) ? "" : "(" + selection + ") AND ") + "verses.chapter = " + uri.getPathSegments().get(1) + " AND verses.verse = " + uri.getPathSegments().get(2);
				selection = sqlWhere;
				break;
			case URI_VERSEID:
				sqlWhere = (TextUtils.isEmpty(selection) ? "" : "(" + selection + ") AND ") + "verses._id = " + uri.getPathSegments().get(1);
				selection = sqlWhere;
				break;
			case URI_INTRO_TEXT:
				// For example, intro/text/3 gives "intro = 3".
				sqlWhere = (TextUtils.isEmpty(selection) ? "" : "(" + selection + ") AND ") + "intro = " + uri.getPathSegments().get(2);
				selection = sqlWhere;
				break;
		}
		// Queries always go through dbHelper's database, which holds the bookmarks table used in
		// the joins.
		db = dbHelper.getReadableDatabase();
		c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Only single-item URIs have a type; collection URIs, the index and bookmark URIs all
		// throw.
		String type = "";
		switch (uriMatcher.match(uri)) {
			case URI_CHAPTER:
				type = CONTENT_CHAPTER_TYPE;
				break;
			case URI_INTRO:
				type = CONTENT_INTRO_TYPE;
				break;
			case URI_PART:
				type = CONTENT_PART_TYPE;
				break;
			case URI_PORTION:
				type = CONTENT_PORTION_TYPE;
				break;
			case URI_VERSE:
			case URI_VERSEID:
				type = CONTENT_VERSE_TYPE;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Nothing is ever updated, and 0 rows are reported whatever the arguments.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		String sqlWhere;
		switch (uriMatcher.match(uri)) {
			case URI_BOOKMARKS:
				count = dbHelper.getWritableDatabase().delete("bookmarks", selection, selectionArgs);
				// Observers of the exact URI passed in are notified, even when count is 0.
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			case URI_BOOKMARK:
				// The _id needs no table prefix here, because only the bookmarks table is
				// involved. For example, bookmarks/7 gives "_id = 7".
				sqlWhere = (TextUtils.isEmpty(selection) ? "" : "(" + selection + ") AND ") + "_id = " + uri.getPathSegments().get(1);
				count = dbHelper.getWritableDatabase().delete("bookmarks", sqlWhere, selectionArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri _uri = null;
		SQLiteDatabase db;
		long rowid;
		switch (uriMatcher.match(uri)) {
			case URI_BOOKMARKS:
				db = dbHelper.getWritableDatabase();
				// Passing _ID as the null-column hack lets an empty ContentValues still insert a
				// row. insert returns -1 on failure, which leaves _uri null and tells no observer.
				rowid = db.insert("bookmarks", BaseColumns._ID, values);
				if (rowid > 0) {
					// The returned URI is built from BOOKMARKS_URI and the new row id, so it
					// matches the bookmarks/# pattern.
					_uri = ContentUris.withAppendedId(BOOKMARKS_URI, rowid);
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return _uri;
	}
}
