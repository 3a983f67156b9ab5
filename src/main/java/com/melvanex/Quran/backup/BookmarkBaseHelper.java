/*
 * Opens an SQLite database named second_data_base and, on first creation, fills it by running the
 * statements in the db2.sql asset. Static helpers move bookmark rows between it and the main
 * database from QuranProvider. Each one attaches the other file as tempDb, runs an INSERT ...
 * SELECT, then detaches. copyFromMainToBookmarks replaces every bookmark here, while
 * copyFromBookmarksToMain appends rows to the main table, skipping verse ids listed in a stored
 * preference.
 */
package com.melvanex.Quran.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melvanex.Quran.App;
import com.melvanex.Quran.QuranProvider;
import com.melvanex.Quran.R;
import com.melvanex.Quran.util.SharedPreferencesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class BookmarkBaseHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "second_data_base";
    /**
     * Static and set by each constructor to the app's data dir plus /databases/, so
     * getDatabasePath needs a helper to have been built first.
     */
    public static String DB_PATH;

    private final Context myContext;

    public BookmarkBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.myContext = context;
        final String dataDir = context.getApplicationInfo().dataDir;
        DB_PATH = dataDir + "/databases/";

    }

    public static String getDatabasePath(){
        return DB_PATH + DATABASE_NAME;
    }
    public static String getVersionalizedName(Context context) {
        return DATABASE_NAME + (context.getResources().getBoolean(R.bool.is_arabic) ? "_arab" : "_eng");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("Quran", "Populating db");
        for (String s : new String[]{"db2.sql"}) {
            BufferedReader in = null;
            String sql = "";
            try {
                InputStream input = myContext.getAssets().open(s);
                StringWriter writer = new StringWriter();
                in = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                char[] buffer = new char[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    writer.write(buffer, 0, count);
                }

                input.close();
                sql = writer.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Statements must end with a semicolon followed by a newline to be split apart; a last
            // statement without one still arrives as the final piece.
            String[] sqlQueries = sql.split(";\n");
            for (String sqlQuery : sqlQueries) {
                if (!sqlQuery.isEmpty()) {
                    try {
                        db.execSQL(sqlQuery);
                    } catch (Exception e) {
                        Log.w("Quran", "Fail at '" + sqlQuery + "'");
                        e.printStackTrace();
                        // The first failing statement stops the rest of that file, and since the
                        // exception is caught, creation still completes with a partly filled
                        // database.
                        break;
                    }
                }

            }
        }
        Log.d("Quran", "Populated db");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static void copyFromBookmarksToMain() {
        SQLiteDatabase main_db = QuranProvider.getMainDb();
        if (main_db != null) {
            // The file is located through the context's database path rather than DB_PATH, so this
            // does not depend on a constructed helper.
            String query = "ATTACH DATABASE '" + App.getContext().getDatabasePath(DATABASE_NAME).toString() + "' AS tempDb;";
            main_db.execSQL(query);
            String deleted = SharedPreferencesUtil.getDeletedString(App.getContext());
            if (deleted == null) {
                query = "INSERT INTO bookmarks(verseid, chapter, verse, title, note) " +
                        "SELECT verseid, chapter, verse, title, note " +
                        "FROM tempDb.bookmarks;";
            } else {
                // deleted becomes the body of NOT IN, so it must be a comma-separated list of SQL
                // values; e.g. "3, 17" leaves out rows with verseid 3 or 17.
                query = "INSERT INTO bookmarks(verseid, chapter, verse, title, note) " +
                        "SELECT verseid, chapter, verse, title, note " +
                        "FROM tempDb.bookmarks " +
                        "WHERE tempDb.bookmarks.verseid NOT IN ( " +
                        deleted + " );";
            }
            // Existing main bookmarks are kept; the copied rows are added alongside them.
            main_db.execSQL(query);
            // Detaching frees the tempDb alias; SQLite refuses to attach another database under a
            // name still in use.
            query = "DETACH tempDb";
            main_db.execSQL(query);
        }
    }

    public static void copyFromMainToBookmarks() {
        SQLiteDatabase bookmark_db = QuranProvider.getBookmarkDb();
        if (bookmark_db != null) {
            String query = "ATTACH DATABASE '" + App.getContext().getDatabasePath("quran.db").toString() + "' AS tempDb;";
            bookmark_db.execSQL(query);
            // Clearing first makes this database hold exactly the main database's bookmarks
            // afterwards.
            query = "DELETE FROM bookmarks";
            bookmark_db.execSQL(query);
            query = "INSERT INTO bookmarks(verseid, chapter, verse, title, note) " +
                    "SELECT verseid, chapter, verse, title, note " +
                    "FROM tempDb.bookmarks;";
            bookmark_db.execSQL(query);
            query = "DETACH tempDb;";
            bookmark_db.execSQL(query);
        }
    }

    /**
     * Returns false both when the bookmark database is unavailable and when its bookmarks table
     * has no rows.
     */
    public static boolean isBookmarksPresent() {
        boolean present = false;
        SQLiteDatabase bookmark_db = QuranProvider.getBookmarkDb();
        if (bookmark_db != null) {
            Cursor cursor = bookmark_db.query("bookmarks", null, null, null, null, null, null);
            present = cursor.getCount() > 0;
            cursor.close();
        }
        return present;
    }
}
